/*
 * Runs Example.main with a temporary PDF from the pdf helper and a fresh output directory, then
 * checks that the written signed.pdf holds one seal that reports verified as true and an AcroForm
 * with one field.
 */
package example;

import com.KGitextpdf.text.pdf.PdfName;
import com.KGitextpdf.text.pdf.PdfReader;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.almetix.TestSupport.*;
import static org.junit.Assert.*;

public class ExampleTest {

    @Test
    public void exampleSignsAndVerifies() throws Exception {
        File in = temp(".pdf");
        Files.write(in.toPath(), pdf(1));
        File outDir = Files.createTempDirectory("example").toFile();
        Example.main(new String[]{in.getPath(), outDir.getPath()});
        byte[] signed = Files.readAllBytes(new File(outDir, "signed.pdf").toPath());
        List<JSONObject> seals = seals(signed);
        assertEquals(1, seals.size());
        assertEquals(true, seals.get(0).get("verified"));
        assertEquals(1, new PdfReader(signed).getAcroForm().getAsArray(PdfName.FIELDS).size());
    }
}
