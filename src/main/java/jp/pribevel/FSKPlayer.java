/*
 * Turns a program file into a frequency-shift audio signal and plays it live. main parses the
 * options, reads the file through a Program subclass, builds two one-bit waveforms, opens the
 * sound line and writes the program. Each bit is one unit of samples: the f0 wave stands for 0 and
 * the f1 wave for 1. Each byte is framed by a 0 start bit, eight data bits with the low bit first,
 * and two 1 stop bits. The sample buffers, the line and the option fields are shared instance
 * state, so createSampleUnit and initializeAudio must run before any write.
 */
package jp.pribevel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class FSKPlayer {
    private boolean basicMode = true;
    private String fileName = null;
    /**
     * -1 means no address was given; main rejects that in machine mode.
     */
    private int startAddress = -1;
    private String programName = "PROGRAM";
    /**
     * This is a percentage of full scale, clamped to 0–100 in processArguments.
     */
    private int volume = 20; /* 20% */
    private AudioFormat format;
    private DataLine.Info info;
    private SourceDataLine line;
    private double f0;
    private double f1;
    private double fc;
    private double fs;
    private int samplesPerUnit;
    private int byteLengthPerSample;
    private byte[] sample0;
    private byte[] sample1;

    public FSKPlayer(double fc, double f0, double f1, double fs, int len) {
        this.fc = fc;
        this.f0 = f0;
        this.f1 = f1;
        this.fs = fs;
        this.byteLengthPerSample = len;

        // Samples per bit are truncated: with fs 44100 and fc 600, 73.5 becomes 73.
        this.samplesPerUnit = (int) (fs / fc);
        this.sample0 = new byte[samplesPerUnit*byteLengthPerSample];
        this.sample1 = new byte[samplesPerUnit*byteLengthPerSample];
    }

    private void setData(byte[] data, double frequency, double amplitude) {
        // Counts the odd harmonics that stay below fs/2. For 1200 Hz, (18.375 + 1) / 2 floors to
        // 9, so the top harmonic is 17 × 1200 = 20400 Hz. For 2400 Hz the count is 5.
        int n = (int)Math.floor(((fs / (2 * frequency)) + 1) / 2);
        // The largest signed sample value: 32767 for two bytes.
        int max = (1 << (byteLengthPerSample * 8 - 1)) - 1;
        for (int i = 0; i < samplesPerUnit; i++) {
            double temp = 0;
            // t runs from 0 to just under 1/fc, so a unit holds whole cycles when frequency / fc
            // is an integer: 2 for 1200 Hz and 4 for 2400 Hz.
            double t = (double) i / (samplesPerUnit * fc);
            for (int k = 1; k <= n; k++) {
                temp += (Math.sin(((2 * k) - 1) * 2 * Math.PI * frequency * t) / ((2 * k) - 1));
            }

            // 4/pi times the series approximates a square wave of the given amplitude; ripple can
            // push it about 18% above the amplitude, so it is kept within the sample width.
            int v = Math.max(-max - 1, Math.min(max, (int)(amplitude * 4 * temp / Math.PI)));
            // Samples are signed and big-endian, which matches the AudioFormat that
            // initializeAudio opens.
            switch (byteLengthPerSample) {
            case 1:
                data[i] = (byte)(v & 0x00ff);
                break;

            case 2:
                data[2*i]   = (byte)((v & 0xff00) >> 8);
                data[2*i+1] = (byte) (v & 0x00ff);
                break;

            default:
                throw new UnsupportedOperationException();
            }
        }
    }

    private void createSampleUnit(double amplitude) {
        setData(sample0, f0, amplitude);
        setData(sample1, f1, amplitude);
    }

    /**
     * One bit is one full unit of samples, written to the line opened by initializeAudio.
     */
    private void writeBit(int value) {
        if (value == 0)
            line.write(sample0, 0, sample0.length);
        else
            line.write(sample1, 0, sample1.length);
    }

    /**
     * Bits go out low bit first, so 0x41 is sent as 0, then 1 0 0 0 0 0 1 0, then 1 1.
     */
    private void writeByte(int value) {
        value &= 0x00ff;
        writeBit(0);
        for (int i = 0; i < 8; i++) {
            writeBit((value % 2 == 0) ? 0 : 1);
            value >>= 1;
        }
        writeBit(1);
        writeBit(1);
    }

    private void writeByteArray(byte[] array){
        for (int i = 0; i < array.length; i++) {
            writeByte(array[i]);
        }
    }

    private void initializeAudio() {
        // The line is mono, signed and big-endian at rate fs.
        format = new AudioFormat((float)fs, this.byteLengthPerSample * 8, 1, true, true);
        info = new DataLine.Info(SourceDataLine.class, format);
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(format);
        } catch (LineUnavailableException e) {
            throw new RuntimeException("fail to initialize sound I/O");
        }
        line.start();
    }

    private void terminateAudio() {
        // Blocks until the queued samples have played, so main does not return while sound remains
        // buffered.
        line.drain();
    }

    private byte[] createHeader(Program p) {
        // The header has 16 name bytes, a 2-byte address, a 2-byte length, a kind byte, 11 zero
        // bytes and a checksum byte, for 33 in all.
        byte[] header = new byte[33];
        int index = 0;
        String name = p.getName();
        byte[] codes = null;
        // A name longer than 15 characters is cut to 16 characters.
        if (name.length() > 15)
            name = name.substring(0, 16);
        try {
            codes = name.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            codes = null;
        }
        if (codes != null) {
            for (int i = 0; i < codes.length; i++)
                header[index++] = codes[i];
        }
        // Zero-pads the name field out to 16 bytes.
        for (int i = name.length(); i < 16; i++) header[index++] = 0;
        int addr = p.getStartAddress();
        header[index++] = (byte)((addr & 0xff00) >> 8); 
        header[index++] = (byte) (addr & 0x00ff);
        // toByteArray is only set after readProgram has run, so readProgram must come first.
        byte[] data = p.toByteArray();
        header[index++] = (byte)((data.length & 0xff00) >> 8);
        header[index++] = (byte) (data.length & 0x00ff);
        header[index++] = (byte) (p.getKind() & 0x00ff);
        for (int i = 0; i < 11; i++) header[index++] = 0;
        int sum = 0;
        // Sums the first 32 bytes as signed values; the low byte of the total is the same as for
        // an unsigned sum.
        for (int i = 0; i < 32; i++) sum += header[i];
        header[index++] = (byte)(sum & 0x00ff);
        return header;
    }

    private void writeProgram(Program p) {
        byte[] header = createHeader(p);
        // The lead-in is one 1 bit, then 28 groups of eight 1 bits and a 0 bit, then 3828 more 1
        // bits.
        writeBit(1);
        for (int i = 0; i < 28; i++) {
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(1);
            writeBit(0);
        }
        for (int i = 0; i < 3828; i++) writeBit(1);
        writeByteArray(header);
        for (int i = 0; i < 255; i++) writeBit(1);
        writeByteArray(p.toByteArray());
        // Sends the low byte of the data sum after the data bytes.
        writeByte(p.getSum() & 0x00ff);
    }

    private void usage() {
        System.err.println("java -jar fskplayer.jar [-basic|-machine] -r < file> -a <addr> [-n <name>] [-v <volume>]");
    }

    private void processArguments(String[] args) {
        for (int i = 0; i < args.length; i++) {
            try {
                if (args[i].equals("-basic")) {
                    basicMode = true;
                } else if (args[i].equals("-machine")) {
                    basicMode = false;
                } else if (args[i].equals("-r")) {
                    // An option with no value after it throws ArrayIndexOutOfBoundsException,
                    // which prints usage and exits.
                    i++;
                    fileName = args[i];
                } else if (args[i].equals("-a")) {
                    i++;
                    // Integer.decode accepts decimal, 0x or # hex, and a leading 0 for octal.
                    startAddress = Integer.decode(args[i]);
                } else if (args[i].equals("-n")) {
                    i++;
                    programName = args[i];
                } else if (args[i].equals("-v")) {
                    i++;
                    volume = Integer.decode(args[i]);
                    if (volume < 0)
                        volume = 0;
                    else if (volume > 100)
                        volume = 100;
                } else {
                    usage();
                    System.exit(1);
                }
            } catch (NumberFormatException e) {
                // A bad number only prints a message, and the field keeps its earlier value.
                System.err.println("Number Format Error: " + e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                usage();
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) {
        // The carrier is 600 bits per second, 1200 Hz stands for 0 and 2400 Hz for 1, at 44100 Hz
        // with 16-bit samples.
        FSKPlayer player = new FSKPlayer(600, 1200, 2400, 44100, 2);
        Program program = null;

        player.processArguments(args);
        if (player.fileName == null) {
            player.usage();
            System.exit(1);
        }
        if ((!player.basicMode) && (player.startAddress < 0)) {
            System.err.println("Start address must be specified for machine language mode.");
            player.usage();
            System.exit(1);
        }

        if (player.basicMode) {
            program = new BasicProgram(player.programName);
        } else {
            program = new MachineLanguageProgram(player.programName, player.startAddress);
        }

        try {
            program.readProgram(player.fileName);
        } catch (FileNotFoundException e) {
            System.err.println("File not Found: " + player.fileName);
            System.exit(1);
        } catch (IOException e) {
            System.err.println("I/O error occured");
            System.exit(1);
        }
        // The amplitude is full scale times volume / 100; the default of 20 gives 32767 × 20 / 100
        // ≈ 6553.
        player.createSampleUnit((Math.pow(2.0, player.byteLengthPerSample * 8 -1 ) - 1) * player.volume / 100);
        // The line must be open before writeProgram, because writeBit writes to it.
        player.initializeAudio();
        player.writeProgram(program);
        player.terminateAudio();
    }
}
