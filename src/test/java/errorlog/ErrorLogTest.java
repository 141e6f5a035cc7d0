package errorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

public class ErrorLogTest {
    @Test
    public void savesReadsBackAndDeletesARecord() throws Exception {
        ErrorLog error = new ErrorLog("decoder failed");
        error.save();
        String fileName = "error_log_" + new JSONObject(error.toString()).getLong("timestamp") + ".json";

        ErrorLog read = new ErrorLog(new File(fileName));
        assertTrue(read.isValid());
        assertEquals(error.toString(), read.toString());
        assertEquals(0, read.compareByTimestamp(error));

        read.delete();
        assertFalse(new ErrorLog(new File(fileName)).isValid());
    }
}
