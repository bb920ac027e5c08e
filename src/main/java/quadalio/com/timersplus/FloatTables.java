package quadalio.com.timersplus;

// weight tables for segment sizes
final class FloatTables {
	
	/**
	 * secondWeights must keep five entries and thirdWeights six, and firstWeights has five.
	 * Elements stay writable despite final.
	 */
	final static float[] firstWeights = new float[]{(float) 0.25, 
													(float) 0.36,
													(float) 0.33,
													(float) 0.10,
													(float) 0.06};
													
/* Only 5 sizes*/ final static float[] secondWeights = new float[]{(float) 0.33,
																   (float) 0.41, 
																   (float) 0.00,
																   (float) 0.16,
																   (float) 0.10};
																   
/* Only 6 sizes */ final static float[] thirdWeights = new float[]{(float) 0.05, 
															       (float) 0.15, 
															       (float) 0.30,
															       (float) 0.20, 
															       (float) 0.35,
															       (float) 0.05};
}
