/*
 * Builds a minimal UNS update file in memory and checks unsUtil against it. The file has the tag
 * at the start, a sub-file count at byte 18, a table of 32-byte entries from byte 128, and the
 * sub-files after the table. A CRC16 over everything from byte 18 is written back into bytes 16
 * and 17. The test reads the file from disk by path, then corrupts one byte and passes the array
 * directly to check rejection.
 */
package com.landicorp.uns;

import static org.junit.Assert.assertEquals;

import com.landicorp.liu.comm.api.CRC16;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The UNS update file: tag, CRC16 over byte 18 to the end, sub-file table at 128 + 32k. */
@RunWith(RobolectricTestRunner.class)
public class unsUtilTest {

    /** Two sub-files, "CTRL" version 1.2.3 and "USER" version 2.0.1, 32 bytes each. */
    private static byte[] unsFile() {
        // 128-byte header, then two 32-byte table entries, then two 32-byte sub-files: 320 bytes
        // in all.
        byte[] file = new byte[128 + 2 * 32 + 2 * 32];
        System.arraycopy("LANDI-UNS".getBytes(StandardCharsets.US_ASCII), 0, file, 0, 9);
        file[18] = 2;
        String[][] subFiles = {{"CTRL", "1.2.3"}, {"USER", "2.0.1"}};
        for (int k = 0; k < 2; k++) {
            // Entry k sits at 128 + 32k and points at sub-file k at 192 + 32k. That gives offsets
            // 192 and 224.
            int entry = 128 + 32 * k;
            int offset = 192 + 32 * k;
            // Only the low byte of the offset is written, which holds because both offsets are
            // below 256.
            file[entry] = (byte) offset;
            file[entry + 4] = 32;
            byte[] version = subFiles[k][1].getBytes(StandardCharsets.US_ASCII);
            // The version text follows the offset and length fields, from entry byte 8.
            System.arraycopy(version, 0, file, entry + 8, version.length);
            // Each sub-file begins with its 4-character type, which unsUtil reports as fileType.
            System.arraycopy(subFiles[k][0].getBytes(StandardCharsets.US_ASCII), 0, file, offset, 4);
        }
        // The CRC covers byte 18 to the end, so the two CRC bytes themselves are outside it.
        byte[] covered = new byte[file.length - 18];
        System.arraycopy(file, 18, covered, 0, covered.length);
        short crc = new CRC16().getCrc(covered);
        // Stored low byte first at 16, high byte at 17.
        file[16] = (byte) crc;
        file[17] = (byte) (crc >> 8);
        return file;
    }

    @Test
    public void readsTheSubFilesOfAnUpdateFileAndRejectsABadCrc() throws Exception {
        File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.uns");
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(unsFile());
        }
        unsUtil util = new unsUtil();
        assertEquals(result.SUCCESS, util.unsUtil_CheckValid(path.getPath()));
        assertEquals(2, util.unsUtil_GetSubFileCount(path.getPath()));
        // Sub-file indexes start at 0, so index 1 is the second entry, "USER".
        FILE_VersionInfo info = util.unsUtil_GetSubFileVersionInfo(path.getPath(), 1);
        assertEquals("USER", info.fileType);
        assertEquals("2.0.1", info.version);
        // With two sub-files, index 2 is out of range and yields the sub-file ID error in the
        // result field.
        assertEquals(result.ERROR_UNS_SUBFILE_ID, util.unsUtil_GetSubFileVersionInfo(path.getPath(), 2).result);

        byte[] corrupt = unsFile();
        // Byte 200 lies inside the first sub-file and so under the CRC, which makes the check fail
        // with the CRC error.
        corrupt[200] ^= 1;
        assertEquals(result.ERROR_UNS_FILE_CRC, util.unsUtil_CheckValid(corrupt, corrupt.length));
        // A path with no file behind it gives the path error, not a CRC error.
        assertEquals(result.ERROR_UNS_FILE_PATH, util.unsUtil_CheckValid(path.getPath() + ".missing"));
    }
}
