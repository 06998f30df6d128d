/* Stand-in for Mojang authlib, which the server gives the plug-in: only what the plug-in calls. */
package com.mojang.authlib.properties;

import java.util.LinkedHashMap;

public class PropertyMap extends LinkedHashMap<String, Property> {
}
