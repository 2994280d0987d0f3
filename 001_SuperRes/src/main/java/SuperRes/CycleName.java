package SuperRes;

public class CycleName {
	/// Parameters for name
	public int RowSize = 2; // size to display the '0'
	public int ColumnSize = 2; // size to display the '0'
	public int CycleSize = 3; // size to display the '0'
	public boolean showRow = true;
	public boolean showColumn = true;
	public boolean showCycle = true;	
	
	public CycleName(){
	}
	
	public CycleName (int RowSize , int ColumnSize , int CycleSize){
		this.RowSize = RowSize;
		this.ColumnSize = ColumnSize;
		this.CycleSize = CycleSize;
		this.showRow = true;
		this.showColumn = true;
		this.showCycle = true;
	}

	
	// allow to set Row, Column and Cycle size depending on Maximum
	public void setSavingNameWithMax(int RowSizeMax , int ColumnSizeMax , int CycleSizeMax){
		// Digit width is the number of digits of the maximum. Maxima of 9, 99 and 100 give widths
		// 1, 2 and 3.
		this.RowSize = (int) Math.floor(Math.log10(RowSizeMax))+1;
		this.ColumnSize = (int) Math.floor(Math.log10(ColumnSizeMax))+1;
		this.CycleSize = (int) Math.floor(Math.log10(CycleSizeMax))+1;
	}
	
	// set wether to display Row and/or Column and/or Cycle
	public void defineSavingNames(boolean RowNumber , boolean ColumnNumber , boolean CycleNumber){
		this.showRow = RowNumber;
		this.showColumn = ColumnNumber;
		this.showCycle = CycleNumber;
	} 

	// create name for directory of main images saving, related to the name of RawData.
	public String getCycleName(int Row , int Column , int Cycle){
		String Path = "";
		if(this.showRow){
			String help = "%0" + this.RowSize +"d";
			// Numbers are shown 1-based. With the defaults, getCycleName(0,4,11) gives
			// "Row01_Column05_Cycle012".
			String number = String.format(help, Row + 1 );
			Path = Path + "Row" + number ;
		}
		if(this.showColumn){
			String help = "%0" + this.ColumnSize +"d";
			String number = String.format(help, Column + 1 );
			// With showRow false, the name starts with "_Column".
			Path = Path + "_Column" + number ;
		}
		if(this.showCycle){
			String help = "%0" + this.CycleSize +"d";
			String number = String.format(help, Cycle + 1 );
			Path = Path + "_Cycle" + number ;
		}
		return Path;
	}
	

	// create name for directory of main images saving, related to the name of RawData. ( no cyclename )
	String getCycleName(int Row, int Column) {
		// showCycle is put back for later three-argument calls.
		boolean showCycle = this.showCycle;
		this.showCycle = false;
		String Path = this.getCycleName(Row,Column,0);
		this.showCycle = showCycle;
		return Path;
	}
	
	
	

}//end class
