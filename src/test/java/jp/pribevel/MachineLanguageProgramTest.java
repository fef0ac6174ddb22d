/*
 * Checks that MachineLanguageProgram reads whitespace-separated hex tokens into bytes and that a
 * non-hex token makes the read throw an IOException.
 */
package jp.pribevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachineLanguageProgramTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void lowByteOfEachHexTokenIsKeptBlanksAreSkippedAndATokenNotHexFails() throws Exception {
        File file = folder.newFile("prog.hex");
        // Leading and doubled blanks and the empty line are skipped, and 1ff keeps only 0xff.
        Files.writeString(file.toPath(), " c3  00 80\n\n1ff 7e\n");
        Program program = new MachineLanguageProgram("TEST", 0x8000);
        program.readProgram(file.getPath());
        assertArrayEquals(new byte[] {(byte) 0xc3, 0, (byte) 0x80, (byte) 0xff, 0x7e}, program.toByteArray());
        // Sum of signed bytes: 0xc3 is -61, 0x80 is -128, 0xff is -1, 0x7e is 126.
        assertEquals(-61 + 0 - 128 - 1 + 126, program.getSum());

        Files.writeString(file.toPath(), "c3 00 80\n1ff 7e zz 01\n");
        // The same object reads the file again, and zz fails the whole read.
        assertThrows(IOException.class, () -> program.readProgram(file.getPath()));
    }
}
