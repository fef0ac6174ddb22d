/*
 * Checks how BasicProgram turns a listing into bytes: each kept line becomes a big-endian line
 * number, its upper-cased body with backslash escapes expanded, and a 0, with 0xdf 0xdf closing
 * the image.
 */
package jp.pribevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BasicProgramTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Program read(String text) throws Exception {
        File file = folder.newFile("prog.bas");
        Files.writeString(file.toPath(), text);
        Program program = new BasicProgram("TEST");
        program.readProgram(file.getPath());
        return program;
    }

    @Test
    public void bodyIsUpperCasedBeforeEscapesAreExpanded() throws Exception {
        // The file holds 300 a\\b\41\6a; upper-casing first turns \6a into \6A, which still gives
        // 0x6a ('j'), while \41 gives 'A'; 300 is stored as 1, 44.
        Program program = read("300 a\\\\b\\41\\6a\n");
        assertArrayEquals(new byte[] {1, 44, 'A', '\\', 'B', 'A', 'j', 0, (byte) 0xdf, (byte) 0xdf},
                program.toByteArray());
        // The sum adds signed bytes, so each 0xdf counts as -33.
        assertEquals(1 + 44 + 'A' + '\\' + 'B' + 'A' + 'j' - 33 - 33, program.getSum());
    }

    @Test
    public void linesWithoutNumberOrWithMalformedEscapeAreDropped() throws Exception {
        // Three lines are dropped: the one with no number, \4 with a single hex digit and \4G with
        // a non-hex digit.
        Program program = read("10 a\nno number\n20 b\\4\n30 c\\4G\n40 d\n");
        assertArrayEquals(new byte[] {0, 10, 'A', 0, 0, 40, 'D', 0, (byte) 0xdf, (byte) 0xdf},
                program.toByteArray());
    }
}
