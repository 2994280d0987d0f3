/*
 * Paces a caller's loop to fixed cycles of CycleTime milliseconds. The first call to
 * waitUntilNextCycle only starts the clock. Each later call sleeps out the rest of the cycle, or
 * reports how far the cycle overran, then restarts the clock and counts the cycle.
 */
package SuperRes;

public class Timer {
	
	private long creationTime;
	private long previousTime;
	private long timeNow;
	private int CycleNumber;
	private boolean FirstTime;
	private int CycleTime;
	
	public Timer(int CycleTime){
		this.CycleTime = CycleTime;
		this.creationTime = System.currentTimeMillis();
		this.previousTime = this.creationTime;
		this.timeNow = this.creationTime;
		this.CycleNumber = 0;
		this.FirstTime = true;
	}
	
	private void start(){
		this.previousTime = System.currentTimeMillis();		
	}
	
	public String waitUntilNextCycle(){
		String retour;
		// The first call neither waits nor increments CycleNumber.
		if (this.FirstTime){
			this.start();
			this.FirstTime = false;
			retour = "Timer initialised.";
		}else{
			this.timeNow = System.currentTimeMillis();
			if( ( this.timeNow - this.previousTime ) < this.CycleTime ){
				// Assumes every past cycle lasted exactly CycleTime: for example, 5 cycles of
				// 30000 ms give 150000 ms, which is 2 min and 150 - 120 = 30 s.
				int secSpent = (int) ((this.CycleNumber*this.CycleTime)/1000 - Math.floor((this.CycleNumber*this.CycleTime)/60000)*60);
				retour = "Time spent: " + Integer.toString((this.CycleNumber*this.CycleTime)/60000) + " min " + Integer.toString(secSpent) + " s / Waiting: " + Long.toString( this.CycleTime + this.previousTime - this.timeNow )+" ms";
				try{
					// Sleeps CycleTime minus the time already spent; this is positive because the
					// branch required it.
					Thread.sleep(this.CycleTime + this.previousTime - this.timeNow);
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();// keep the interrupt for the caller's loop
				}
			}else{
				retour = "Too long... by " + Long.toString(this.timeNow - this.previousTime - this.CycleTime) + " ms";
			}
			// The next cycle starts when the wait ends.
			this.previousTime = System.currentTimeMillis();
			this.CycleNumber++;
		}
		return retour;
	}

}//end class
