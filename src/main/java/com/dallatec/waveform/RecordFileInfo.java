/*
 * Holds a recording's directory parts, file names and start time, and builds a path to one file by
 * index.
 */
package com.dallatec.waveform;

public final class RecordFileInfo
{
	String rootDir;
	String subDir;
	String name;
	long startTime;
	String[] fileNames;
	String suffix = null;

	public RecordFileInfo(String pathRootDir, String name, String pathSubDir, String[] names, long startTime) {
		this.rootDir = pathRootDir;
		this.name = name;
		this.fileNames = names;
		this.subDir = pathSubDir;
		this.startTime = startTime;
	}

	public void setSuffix(String postfix)
	{
		this.suffix = postfix;
	}

	public int getFileCount()
	{
		if (this.fileNames == null) {
			return 0;
		}
		return this.fileNames.length;
	}

	private String getSubDir() {
		return subDir;
	}

	private String getRootDir() {
		return rootDir;
	}

	private long getStartTime() {
		return this.startTime;
	}

	public String getFileName(int paramInt) {
		if (this.fileNames == null) {
			return null;
		}
		int i = getFileCount();
		// Indexes outside 0 to count - 1, or a null name list, yield null instead of throwing.
		if ((paramInt < 0) || (paramInt >= i)) {
			return null;
		}
		return this.fileNames[paramInt];
	}

	private String getFilePath(int paramInt) {
		String str1 = getFileName(paramInt);
		if (str1 == null) {
			return null;
		}
		// rootDir and subDir are joined with no separator, so rootDir needs its own trailing
		// slash. For example, root/, sub and a give root/sub/a_main.MED when no suffix is set.
		String str2 = rootDir + subDir + "/" + str1;
		if (this.suffix == null) {
			return str2 + "_main.MED";
		}
		return str2 + this.suffix;
	}
}
