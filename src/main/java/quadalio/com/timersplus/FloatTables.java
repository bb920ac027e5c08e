package quadalio.com.timersplus;

// weight tables for segment sizes
final class FloatTables {
	
	/**
	 * normalScreenWeights must keep five entries and lapRowWeights six, and largeScreenWeights has five.
	 * Elements stay writable despite final.
	 */
	final static float[] largeScreenWeights = new float[]{0.25f, 
													0.36f,
													0.33f,
													0.10f,
													0.06f};
													
/* Only 5 sizes*/ final static float[] normalScreenWeights = new float[]{0.33f,
																   0.41f, 
																   0.00f,
																   0.16f,
																   0.10f};
																   
/* Only 6 sizes */ final static float[] lapRowWeights = new float[]{0.05f, 
															       0.15f, 
															       0.30f,
															       0.20f, 
															       0.35f,
															       0.05f};
}
