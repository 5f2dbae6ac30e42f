/*
 * Holds a scale constant and the sensitivity presets. Each SensitivityLevel constant takes its
 * minPeaks, windowSize and holdTime from its level in applyPreset.
 */
package com.dalravik.detect;

public interface Thresholds {
	public static final float VOLTAGE_SCALE = 0.0039f;

	public enum SensitivityLevel {

		LOW(1), MID(2), HIGH(3);

		public int minPeaks = 1;
		public int windowSize = 10;
		public int holdTime = 60;

		final int level;

		/**
		 * Field initializers run before this body, so applyPreset's values replace the defaults;
		 * an unmatched level would keep 1, 10 and 60.
		 */
		SensitivityLevel(int l) {
			level = l;
			applyPreset();
		}

		private int getLevel() {
			return level;
		}
		
		private void applyPreset() {
			switch (level) {
			case 1:
				windowSize = 20;
				minPeaks = 3;
				holdTime = 20;
				break;
	
			case 2:
				windowSize = 15;
				minPeaks = 2;
				holdTime = 20;
				break;
	
			case 3:
				windowSize = 10;
				minPeaks = 1;
				holdTime = 15;
				break;
	
			default:
				break;			
			}
		}
	}
}
