/*
 * Base type for upgrade messages: CodeMessage carries an integer code with its text, and
 * EmptyMessage carries nothing.
 */
package cn.dradaria.upgrade.api;

public abstract class UpgradeMessage {

	private static final String SEPARATOR = String.valueOf('\2');

	public static class CodeMessage extends UpgradeMessage {

		private int code;

		private String message;

		/**
		 * Both fields are set only here and have no setters.
		 */
		public CodeMessage(int code, String message) {
			this.code = code;
			this.message = message;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

	}

	public static class EmptyMessage extends UpgradeMessage {}

}
