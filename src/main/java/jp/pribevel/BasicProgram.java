/*
 * Loads a text listing of numbered lines and encodes it as a byte image. readProgram parses each
 * line into a Line and stores it in the lines vector. It skips lines that lack leading digits or
 * that hold a bad escape. convertToByteArray then packs every line into one array, and recalcSum
 * derives the checksum from that array.
 */
package jp.pribevel;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasicProgram extends Program {
    /**
     * One parsed line: its number and its upper-cased body with escapes resolved.
     */
    class Line {
        private int number;
        private String body;
        
        public Line() {
        }

        public Line(int number, String body) {
            this.number = number;
            this.body = body;
        }
        
        public void setNumber(int n) {
            this.number = n;
        }

        public int getNumber() {
            return this.number;
        }

        public void setBody(String s) {
            this.body = s;
        }

        public String getBody() {
            return this.body;
        }

        public String toString() {
            return number + " " + body;
        }
    }

    /**
     * Lines are kept in file order; their numbers are neither sorted nor checked for duplicates.
     */
    private Vector<Line> lines = new Vector<Line>();
    
    public BasicProgram(String name) {
        super(name);
    }
    
    public int getStartAddress() {
        return 0x0246;
    }

    public int getKind() {
        return 0;
    }

    private Line parseLine(String s) {
        Line line = null;
        boolean normal = true;
        // Group 1 is the leading digits and group 2 is the rest after any spaces; a line with no
        // leading digits yields null.
        Pattern p = Pattern.compile("^(\\d+)\\s*(.*)$");
        Matcher m = p.matcher(s);
        if (m.find()) {
            StringBuffer sb = new StringBuffer(m.group(2).toUpperCase());
            for (int i = 0; i < sb.length(); i++) {
                char c0 = sb.charAt(i);
                // A lone backslash at the very end has no following character and is kept as it
                // is.
                if (c0 == '\\' && i + 1 < sb.length()) {
                    char c1 = sb.charAt(i+1);
                    // The second backslash is deleted and the loop then steps past the first, so
                    // the kept backslash is not read again as the start of an escape.
                    if (c1 == '\\') {
                        /* replace "\\" to "\" */
                        sb.deleteCharAt(i+1);
                    } else if (i+2 < sb.length()) {
                        /* replace "\XX" (2 hex digits) with the character code */
                        try {
                            // Three characters become one, so \7F gives the character 0x7F, and
                            // the loop then moves on to the character after it.
                            sb.replace(i, i + 3, new String(new char[] {(char)Integer.parseInt(sb.substring(i+1, i+3), 16)}));
                        } catch(NumberFormatException e) {
                            System.err.println(s);
                            System.err.println("invalid digits expression " + e.getMessage());
                            normal = false;
                        }
                    } else {
                        System.err.println(s);
                        System.err.println("\"\\\" must be followed by 2 hex digits.");
                        normal = false;
                    }
                }
            }
            // A line with any escape error is dropped after its message is printed.
            if (normal)
                line = new Line(Integer.parseInt(m.group(1)), sb.toString());
        }
        return line;
    }

    private void convertToByteArray() {
        Iterator<Line> itr = lines.iterator();
        ArrayList<Byte> values = new ArrayList<Byte>();
        
        while(itr.hasNext()) {
            Line line = itr.next();
            int number = line.getNumber();
            // The line number becomes two bytes, high byte first, and only its low 16 bits are
            // kept; 10 gives 0x00 0x0A.
            values.add((byte)((number & 0xff00) >> 8));
            values.add((byte)(number & 0x00ff));

            String s = line.getBody();
            for (int i = 0; i < s.length(); i++) {
                values.add((byte)(s.charAt(i) & 0x00ff));
            }
            // Each line ends with a 0 byte, so 10 PRINT gives 00 0A 50 52 49 4E 54 00.
            values.add((byte)0);
        }
        // Two 0xDF bytes close the image after the last line, even when the listing has no lines.
        values.add((byte)0xdf);
        values.add((byte)0xdf);

        byte[] b = new byte[values.size()];
        for (int i = 0; i < b.length; i++) {
            b[i] = values.get(i);
        }
        setByteArray(b);
    }

    public void readProgram(String fileName) throws FileNotFoundException, IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
            String s = reader.readLine();
            while (s != null) {
                Line line = parseLine(s);
                if (line != null) lines.addElement(line);
                s = reader.readLine();
            }
        }
        // recalcSum reads the array that convertToByteArray sets, so this order must stay.
        convertToByteArray();
        recalcSum();
    }
}
