/*
 * Stand-in for the update SDK that com.umeng.update names, an outside SDK that can't be had here.
 * What the stub update service (stubs/StubServers.java) returned about a package's newest version.
 */
package com.umeng.update;

import java.io.Serializable;

public class UpdateResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	public final int versionCode;
	public final String version;
	public final String updateLog;
	/** Download address of the new version. */
	public final String path;

	public UpdateResponse(int versionCode, String version, String updateLog, String path) {
		this.versionCode = versionCode;
		this.version = version;
		this.updateLog = updateLog;
		this.path = path;
	}
}
