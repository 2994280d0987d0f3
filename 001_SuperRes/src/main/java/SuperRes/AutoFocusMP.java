package SuperRes;

import ij.measure.ResultsTable;
import ij.process.ImageProcessor;

/*
 * Computes the sharpness of an image in a separate thread,
 * keeping a rolling average and statistics used to decide where the stage must go.
 */
public class AutoFocusMP extends Thread {
	ImageProcessor ip;
	double sharpNess;
	private double[] RollingAverage = new double[10];
	private int RollingAverageI = 0;
	
	ResultsTable rt = new ResultsTable();
	
	// Results
	double TotalMax = 0;
	double TotalSum = 0;
	double TotalCount = 0;
	double TotalMin = 0;

	// used to calculate the difference between 2 successive pixels.
	private static int[] kernel = { 
		+2, +1, 0,
		+1, 0, -1,
		0, -1, -2,
		}; 
	
	// keep track of object creation, and picture reception.
	public AutoFocusMP(ImageProcessor ip){
		// Works on a copy, so the caller may keep changing its processor while run() executes.
		this.ip = ip.duplicate();
	}
	
	public void run(){
		sharpNess = sharpNess(this.ip);
	}
	
	// calculate the sharpness of a image
	private double sharpNess(ImageProcessor ip){
		double sharpNess = 0;
		// A second copy keeps the filtering from altering this.ip.
		ImageProcessor impro = ip.duplicate();
		
		// median filter
		impro.medianFilter();
		// convolve with the kernel
		impro.convolve3x3(kernel);
		
		for(int i = 0; i < impro.getWidth(); i++){
			for(int j = 0; j < impro.getHeight(); j++){
				// Sum of squared edge responses. Sharper images give larger values.
				sharpNess = sharpNess + Math.pow(impro.getPixel(i,j) ,2) ;
			}
		}
		
		// Scaled down by 1e8 and stored in a 10-slot ring. The 11th call overwrites the first
		// slot.
		this.RollingAverage[this.RollingAverageI] = sharpNess / Math.pow(10, 8);
		this.RollingAverageI = ( this.RollingAverageI + 1 ) % this.RollingAverage.length; 
		return Averaging(this.RollingAverage);
	}

	private double Averaging(double[] vector){
		double sum = 0; int length = 0;
		// Skip zero elements
		for(int i = 0; i < vector.length ; i++){
			// Slots still at 0 are treated as unfilled, so after 3 calls the mean covers 3 values.
			// If every slot is 0, 0/0 gives NaN.
			if ( vector[i] != 0 ){
				sum = sum + vector[i];
				length++;
			}
		}
		sum = sum/length;
		this.TotalCount++; //add total
		this.TotalSum = this.TotalSum + sum;
		if(sum > this.TotalMax){
			this.TotalMax = sum;
		}
		// the first value is the first minimum
		if(sum < this.TotalMin || this.TotalCount == 1){
			this.TotalMin = sum;
		}
		// Just transmit value
		return sum;
	}
	
	// return an array with stats: lowest value, average, highest value. 
	public double[] getStats(){
		double[] retour = new double[3];
		retour[0] = this.TotalMin;
		// NaN until Averaging has run at least once, because TotalCount starts at 0.
		retour[1] = this.TotalSum/this.TotalCount;
		retour[2] = this.TotalMax;
		return retour;
	}
	
	// Trigger a rolling function to know how far the stage must go
	// return how much to go either way
	public double endOfCycle(){
		double WhereToGo = 0; 
		rt.incrementCounter();
		rt.addValue(0 , this.TotalMax);
		rt.addValue(1 , this.TotalSum/this.TotalCount);
		rt.addValue(2 , this.TotalMin);
		// the new row is compared, at full precision, with the one of the previous cycle
		if ( rt.getCounter() > 1 ){
			if ( rt.getValueAsDouble(0 , rt.getCounter()-2) > this.TotalMax && rt.getValueAsDouble(1 ,rt.getCounter()-2) > this.TotalSum/this.TotalCount && rt.getValueAsDouble(2, rt.getCounter()-2) > this.TotalMin){
				// going up
				WhereToGo = - rt.getValueAsDouble(3, rt.getCounter()-2);
			}else if ( rt.getValueAsDouble(0 , rt.getCounter()-2) < this.TotalMax && rt.getValueAsDouble(1 ,rt.getCounter()-2) < this.TotalSum/this.TotalCount && rt.getValueAsDouble(2, rt.getCounter()-2) < this.TotalMin){
				// going down
				WhereToGo = rt.getValueAsDouble(3, rt.getCounter()-2);
			}else{
				// on top
				WhereToGo = 0.0;
			}
		}else{
			// get started in file
			WhereToGo = 0.2 ; 
		}
		rt.addValue(3 , WhereToGo);
		return WhereToGo;
	}
	

}
