// Stand-in for the SIP engine's UserAgent: only the call states the stand-in Receiver sets.
package org.obvelia.sipua;

public class UserAgent {
	public static final int UA_STATE_IDLE = 0;
	public static final int UA_STATE_OUTGOING_CALL = 2;
}
