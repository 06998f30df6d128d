/*
 * Describes a message target that can check permissions and receive text. Its access level is
 * chosen from its runtime type.
 */
package com.prisarel.report;

public interface ReportSender extends ObjectWrapper {
	
	boolean hasPermission(String permission);
	
	String getName();
	
	void sendMessage(String message);
	
	default void sendMessages(String first, String... messages) {
		// The first message is always sent, even when the varargs array is empty.
		sendMessage(first);
		int count = messages.length;
		int index = (63 + 87 - 65 + 102 ^ 112 + 107 - 105 + 30)
				& (28 + 0 - -137 + 19 ^ 109 + 110 - 141 + 69 ^ -" ".length());
		while (index < count) {
			sendMessage(messages[index]);
			++index;
		}

	}

	default AccessLevel getType() {
		AccessLevel type;
		// Only implementations that are also a BridgeConnection report BRIDGE.
		if (this instanceof BridgeConnection) {
			type = AccessLevel.BRIDGE;
		} else {
			type = AccessLevel.DIRECT;
		}

		return type;
	}
}
