package my.dorvitra.tiff;

public enum FillOrder {
	/*
	fillorder = 1
	 Enumerant: MSB2LSB
	fillorder = 2
	 Enumerant: LSB2MSB
	 */
    MSB2LSB(1),
    LSB2MSB(2);
    
    /**
     * Holds the tag value 1 or 2, not the zero-based Enum.ordinal().
     */
    final int ordinal;
    
    FillOrder(int ordinal) {
    	this.ordinal = ordinal;
    }
    
}
