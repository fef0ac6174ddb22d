package jp.pribevel;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads whitespace-separated hex byte tokens into the program image. Its start address comes from
 * the command line.
 */
public class MachineLanguageProgram extends Program {
    private int startAddress;

    public MachineLanguageProgram(String name, int addr) {
        super(name);
        startAddress = addr;
    }

    public int getStartAddress() {
        return startAddress;
    }

    public int getKind() {
        return 0x4d;
    }

    public void readProgram(String fileName) throws FileNotFoundException, IOException {
        ArrayList<Byte> value_list = new ArrayList<Byte>();
        
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String line = reader.readLine();
            try {
                while (line != null) {
                    // Splits on single whitespace characters; the empty tokens that repeated or
                    // leading spaces and blank lines give are skipped.
                    String[] values = line.split("\\s");
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].isEmpty())
                            continue;
                        // Each token is read as hex and only its low byte is kept. A token that is
                        // not hex, or above 0x7fff and so overflows Short, fails the read.
                        value_list.add((byte)(Short.decode("0x" + values[i]) & 0x00ff));
                    }
                    line = reader.readLine();
                }
            } catch(NumberFormatException e) {
                System.err.println("illegal number string: " + e.getMessage());
                throw new IOException(e.getMessage());
            }
        }
        byte[] b = new byte[value_list.size()];
        for (int i = 0; i < value_list.size(); i++) {
            b[i] = value_list.get(i);
        }
        setByteArray(b);
        recalcSum();
    }
}
