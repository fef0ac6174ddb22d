/*
 * Holds a program's name, its encoded bytes and their checksum. Subclasses fill the bytes in
 * readProgram and then call recalcSum, because getSum returns only the last computed sum.
 */
package jp.pribevel;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class Program {
    private String name;
    private byte[] byteArray;
    private int sum;

    public Program(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    public abstract int getStartAddress();
    public abstract int getKind();
    public void setByteArray(byte[] bytes) {
        byteArray = bytes;
    }

    public byte[] toByteArray() {
        return this.byteArray;
    }

    /**
     * Adds the bytes as signed values, so 0xFF counts as -1; the bytes 0xFF and 0x02 give 1, which
     * has the same low byte as the unsigned sum.
     */
    public void recalcSum() {
        sum = 0;
        for (int i = 0; i < byteArray.length; i++)
            sum += byteArray[i];
    }

    public int getSum() {
        return this.sum;
    }

    public abstract void readProgram(String fileName) throws FileNotFoundException, IOException;
}
