/*
 * Runs Pack's p, d and b commands and zipDirectoryContents against fixtures in src/test/resources.
 * Rewritten manifests are compared byte for byte with AndroidManifest-new.xml.
 */
package pxb.android.axml;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.android.apksig.ApkVerifier;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class PackTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// AndroidManifest-new.xml: AndroidManifest.xml as com.example.app 2.0 5, checked by aapt.
	private static File res(String name) {
		return new File("src/test/resources", name);
	}

	/**
	 * The match is byte-exact, so any change to the writer's layout also changes what this
	 * expects.
	 */
	private static void assertRewritten(File xml) throws IOException {
		assertArrayEquals(Files.readAllBytes(res("AndroidManifest-new.xml").toPath()), Files.readAllBytes(xml.toPath()));
	}

	private File template() throws IOException {
		// newFolder fails if the folder already exists, so each test may call template only once.
		File dir = tmp.newFolder("src");
		Files.copy(res("AndroidManifest.xml").toPath(), new File(dir, "AndroidManifest.xml").toPath());
		new File(dir, "sub").mkdir();
		new File(dir, "sub/a.txt").createNewFile();
		return dir;
	}

	@Test
	public void pRewritesManifestFromUtf16AndUtf8PoolsAndRejectsPlainText() throws Exception {
		// A UTF-16 pool and a UTF-8 pool must both give the same output.
		for (String in : new String[] { "AndroidManifest.xml", "AndroidManifest-utf8.xml" }) {
			File out = tmp.newFile();
			Pack.main(new String[] { "p", res(in).getPath(), out.getPath(), "com.example.app", "2.0", "5" });
			assertRewritten(out);
		}
		File out = new File(tmp.getRoot(), "out.xml");
		// Plain text must fail with IOException and leave no output file.
		assertThrows(IOException.class, () -> Pack.main(new String[] { "p", "README.md", out.getPath(), "a", "1", "1" }));
		assertFalse(out.exists());
	}

	@Test
	public void dExtractsTemplateAndRewritesManifest() throws Exception {
		File zip = new File(tmp.getRoot(), "t.zip"), out = tmp.newFolder();
		Pack.zipDirectory(template().getPath(), zip.getPath());
		// A file left in the target folder must be removed by d.
		new File(out, "old.txt").createNewFile();
		Pack.main(new String[] { "d", zip.getPath(), out.getPath(), "com.example.app", "2.0", "5" });
		assertFalse(new File(out, "old.txt").exists());
		assertTrue(new File(out, "sub/a.txt").exists());
		assertRewritten(new File(out, "AndroidManifest.xml"));
	}

	@Test
	public void bZipsAndSignsFolder() throws Exception {
		File unsigned = tmp.newFile(), signed = new File(tmp.getRoot(), "signed.apk");
		// Fills the unsigned path so the command runs against an existing file.
		Files.writeString(unsigned.toPath(), "old");
		Pack.main(new String[] { "b", template().getPath(), unsigned.getPath(), res("cert.der").getPath(),
				res("key.pk8").getPath(), signed.getPath() });
		assertTrue(new ApkVerifier.Builder(signed).build().verify().isVerified());
		assertNotNull(new ZipFile(signed).getFileHeader("sub/a.txt"));
	}

	@Test
	public void zipDirectoryContentsStoresEachEntryOnce() throws Exception {
		File zip = new File(tmp.getRoot(), "c.zip");
		Pack.zipDirectoryContents(template().getPath(), zip.getPath());
		// Names are sorted, so entry order does not matter, and the list comparison catches
		// duplicates and the src/ prefix.
		assertEquals(List.of("src/", "src/AndroidManifest.xml", "src/sub/", "src/sub/a.txt"),
				new ZipFile(zip).getFileHeaders().stream().map(FileHeader::getFileName).sorted().toList());
	}
}
