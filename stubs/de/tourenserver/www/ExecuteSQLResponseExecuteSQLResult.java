/*
 * Stand-in for the scheduling system's SOAP client: the result of executeSQL, its elements as they came.
 */
package de.tourenserver.www;

import org.apache.axis.message.MessageElement;

public class ExecuteSQLResponseExecuteSQLResult {
	private MessageElement[] _any;

	public ExecuteSQLResponseExecuteSQLResult(MessageElement[] _any) {
		this._any = _any;
	}

	public MessageElement[] get_any() {
		return _any;
	}
}
