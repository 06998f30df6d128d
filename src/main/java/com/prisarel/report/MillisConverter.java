/*
 * Functional interface turning a TimeUnit into a long value.
 */
package com.prisarel.report;

import java.util.concurrent.TimeUnit;

@FunctionalInterface
interface MillisConverter {

   long accept(TimeUnit timeUnit);

}
