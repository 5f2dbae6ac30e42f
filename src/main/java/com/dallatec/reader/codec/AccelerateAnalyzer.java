package com.dallatec.reader.codec;

/**
 * Packs accelerometer analysis results (type 25), five ints each.
 */
public final class AccelerateAnalyzer extends BlockPacker {

	public AccelerateAnalyzer() {
		super(25);
	}

	public void append(int con, int dur, int every, int gap, int feq) {
		putInt(con);
		putInt(dur);
		putInt(every);
		putInt(gap);
		putInt(feq);
		next();
	}
}
