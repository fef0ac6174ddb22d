/*
 * Drives FSKPlayer end to end in child processes. Error cases check for exit code 1 and the
 * printed message. Playback cases run the player under the sound card stub, decode the recorded
 * WAV back into bytes and compare them with a tape image built by hand.
 */
package jp.pribevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs FSKPlayer in a child JVM, as its command line does, since it ends with System.exit. The
 * playback tests go through the sound card stand-in, stubs/sound-card, and decode what it records.
 */
public class FSKPlayerTest {
    private static final String USAGE = "java -jar fskplayer.jar [-basic|-machine]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Combined stdout and stderr of the last run, used as the failure message in later assertions.
     */
    private String output;

    private String write(String name, String text) throws IOException {
        File file = folder.newFile(name);
        Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    private int run(List<String> command) throws Exception {
        // Merging stderr lets messages from either stream be matched, and reading everything
        // before waitFor keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        output = new String(process.getInputStream().readAllBytes());
        return process.waitFor();
    }

    private List<String> fskplayer(String... args) {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "jp.pribevel.FSKPlayer"));
        command.addAll(Arrays.asList(args));
        return command;
    }

    private void assertFails(String message, String... args) throws Exception {
        assertEquals(output, 1, run(fskplayer(args)));
        assertTrue(output, output.contains(message));
    }

    @Test
    public void commandLineChecksEndWithUsageOrMessage() throws Exception {
        String hex = write("p.hex", "c9\n");
        // A missing -r, an unknown option and -r without a value each end with the usage line.
        assertFails(USAGE, "-machine", "-a", "0x8000");
        assertFails(USAGE, "-x", "-r", hex);
        assertFails(USAGE, "-r");
        assertFails("Start address must be specified", "-machine", "-r", hex);
        assertFails("File not Found: missing.hex", "-machine", "-r", "missing.hex", "-a", "0x8000");
    }

    /**
     * Bits read back from a recording: a run of half cycles of 1200 Hz (about 18 samples each)
     * gives a 0 for every 4, one of 2400 Hz (about 9) a 1 for every 8. Bytes follow the leader,
     * each framed as a 0, eight bits LSB first and two 1s.
     */
    private static byte[] decode(File wav) throws IOException {
        byte[] b = Files.readAllBytes(wav.toPath());
        StringBuilder halves = new StringBuilder();
        boolean positive = true;
        for (int i = 22, last = 0; i < b.length / 2; i++) { // after the 44-byte header, 16-bit LE
            // Rebuilds the signed 16-bit sample from its little-endian bytes and skips it while
            // its sign matches the current half cycle.
            if ((b[2 * i + 1] << 8 | b[2 * i] & 0xff) >= 0 == positive) continue;
            positive = !positive;
            // A gap of more than 13 samples lies between the 18 of 1200 Hz and the 9 of 2400 Hz.
            halves.append(i - last > 13 ? '0' : '1');
            last = i;
        }
        StringBuilder bits = new StringBuilder();
        Matcher run = Pattern.compile("0+|1+").matcher(halves);
        while (run.find()) {
            String bit = run.group().substring(0, 1);
            // For example, 12 zero halves give round(12/4) = 3 zeros, and 16 one halves give 2
            // ones.
            bits.append(bit.repeat(Math.round(run.group().length() / (bit.equals("0") ? 4f : 8f))));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each frame is 11 bits, so the next start bit is sought from i + 11, and the loop ends
        // when no 0 remains.
        for (int i = bits.indexOf("0", bits.indexOf("1".repeat(1000))); i >= 0; i = bits.indexOf("0", i + 11)) {
            assertEquals("stop bits", "11", bits.substring(i + 9, i + 11));
            // Bits arrive LSB first, so 10000010 is reversed to 01000001 and parsed as 0x41.
            bytes.write(Integer.parseInt(new StringBuilder(bits.substring(i + 1, i + 9)).reverse().toString(), 2));
        }
        return bytes.toByteArray();
    }

    private void assertTape(String name, int address, int kind, byte[] data, String... args) throws Exception {
        File wav = new File(folder.getRoot(), "tape.wav");
        List<String> command = fskplayer(args);
        // The stub gets the WAV path first, then the FSKPlayer command line.
        command.addAll(0, Arrays.asList("bash", "stubs/sound-card", wav.getPath()));
        assertEquals(output, 0, run(command));

        // Name in bytes 0 to 15, address and length big-endian at 16 and 18, kind at 20, and at 32
        // the wrapping sum of bytes 0 to 31.
        byte[] header = new byte[33];
        byte[] codes = name.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(codes, 0, header, 0, codes.length);
        header[16] = (byte) (address >> 8);
        header[17] = (byte) address;
        header[18] = (byte) (data.length >> 8);
        header[19] = (byte) data.length;
        header[20] = (byte) kind;
        for (int i = 0; i < 32; i++) header[32] += header[i];
        byte sum = 0;
        for (byte d : data) sum += d;
        ByteArrayOutputStream tape = new ByteArrayOutputStream();
        tape.write(header);
        tape.write(data);
        // The data checksum is also a wrapping byte sum.
        tape.write(sum);
        assertArrayEquals(tape.toByteArray(), decode(wav));
    }

    @Test
    public void basicListingPlaysAsTape() throws Exception {
        String bas = write("hello.bas", "10 print \"hi\"\n20 goto 10\n");
        // Text inside quotes is upper-cased too.
        byte[] data = {0, 10, 'P', 'R', 'I', 'N', 'T', ' ', '"', 'H', 'I', '"', 0,
                0, 20, 'G', 'O', 'T', 'O', ' ', '1', '0', 0, (byte) 0xdf, (byte) 0xdf};
        // The 20-character -n name is expected cut to its first 16.
        assertTape("HELLO, WORLD! AB", 0x0246, 0, data,
                "-r", bas, "-n", "HELLO, WORLD! ABCDEF", "-v", "50");
    }

    @Test
    public void machineCodePlaysAsTape() throws Exception {
        String hex = write("prog.hex", "3e 41 cd\n00 80 c9\n");
        byte[] data = {0x3e, 0x41, (byte) 0xcd, 0x00, (byte) 0x80, (byte) 0xc9};
        assertTape("GAME", 0xc000, 0x4d, data,
                "-machine", "-r", hex, "-a", "0xC000", "-n", "GAME", "-v", "100");
    }
}
