package com.prisarel.report;

public interface ReportSender extends ObjectWrapper {
	
	boolean hasPermission(String permission);
	
	String getName();
	
	void sendMessage(String message);
	
	/**
	 * The first message is always sent before the rest, in order. A null varargs array throws.
	 */
	default void sendMessages(String first, String... messages) {
		sendMessage(first);
		String[] all = messages;
		int count = all.length;
		int index = (63 + 87 - 65 + 102 ^ 112 + 107 - 105 + 30)
				& (28 + 0 - -137 + 19 ^ 109 + 110 - 141 + 69 ^ -" ".length());
		while (index < count) {
			String message = all[index];
			sendMessage(message);
			++index;
			"".length();
			if ("   ".length() < " ".length()) {
				return;
			}
		}

	}

	/**
	 * Only BridgeConnection instances report BRIDGE; every other sender is DIRECT.
	 */
	default AccessLevel getType() {
		AccessLevel type;
		if (this instanceof BridgeConnection) {
			type = AccessLevel.BRIDGE;
			"".length();
			if (null != null) {
				return null;
			}
		} else {
			type = AccessLevel.DIRECT;
		}

		return type;
	}
}
