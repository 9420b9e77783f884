/*
 * These tests cover the main-file parser nested in IkarusDatabaseUpdater. It turns key=value lines
 * into a version, a database URL and a size, and throws MainFileParserException when a value is
 * missing or not a number, or when a line has no key.
 */
package com.telnolin.android.internal.utils.updating;

import com.melnozo.mymobilesecurity.FreshAppRunner;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater.DatabaseMainFileParser;
import com.telnolin.android.databaseupdates.IkarusDatabaseUpdater.MainFile;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(FreshAppRunner.class)
public class MainFileParserTest {

    @Test
    public void readsKeyValueLinesSkippingCommentsAndBlankLines() throws Exception {
        // The parser skips comment lines and blank lines, accepts CRLF endings, and trims spaces
        // around '='. The URL keeps its own "v=2", so a line is split only at its first '='.
        MainFile mainFile = new DatabaseMainFileParser("# newest database\n\nversion=20261216\r\n"
                + "database=https://updates.example/db.txt?v=2\nsize = 522\n").getResult();
        assertEquals(20261216L, mainFile.version);
        assertEquals("https://updates.example/db.txt?v=2", mainFile.databaseUrl);
        assertEquals(522L, mainFile.size);
    }

    @Test
    public void rejectsMissingValuesNonNumbersAndLinesWithoutKey() {
        // The cases are, in order: no database line, an empty database value, a non-numeric
        // version, a line without '=', and a line with an empty key.
        String[] bad = {
                "version=1\nsize=2\n",
                "version=1\ndatabase=\nsize=2\n",
                "version=new\ndatabase=https://u\nsize=2\n",
                "version=1\ndatabase=https://u\nsize=2\n<html>\n",
                "version=1\ndatabase=https://u\n=2\n",
        };
        for (String content : bad) {
            try {
                new DatabaseMainFileParser(content).getResult();
                fail("accepted: " + content);
            } catch (MainFileParserException expected) {
            }
        }
    }
}
