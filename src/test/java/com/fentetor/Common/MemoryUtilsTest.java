/*
 * Exercises MemoryUtils on real files in a temporary folder: size formatting, collision-free file
 * names, the entry names that zipFiles and zipDirectory write, and unzipFile's handling of entries
 * that point outside the zip's folder. The write and zipNames helpers create inputs and read back
 * results. Each test stands alone, because the rule gives it a fresh folder.
 */
package com.fentetor.Common;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The MemoryUtils rules that the web server's file actions rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemoryUtilsTest {

	/**
	 * JUnit creates a new folder before each test and deletes it afterwards, so names such as
	 * "a.jpg" never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creating the parent folders lets a name such as "d/b.txt" produce a nested file. ISO-8859-1
	 * writes one byte per character.
	 */
	File write(String name, String text) throws IOException {
		File f = new File(tmp.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(ISO_8859_1));
		return f;
	}

	/**
	 * The names are sorted, so the assertions hold whatever order MemoryUtils writes its entries
	 * in.
	 */
	static List<String> zipNames(String zip) throws IOException {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) names.add(e.getName());
		}
		Collections.sort(names);
		return names;
	}

	@Test
	public void sizesPastTwentyGigabytesAreShownWhole() {
		// 84L << 30 is 84 × 1,073,741,824 = 90,194,313,216 bytes, so a GB here is 2^30 bytes and
		// the figure keeps one decimal.
		assertEquals("84.0 GB", MemoryUtils.formatSize(84L << 30));
	}

	@Test
	public void uniqueNameIsTheNameWhileFreeThenCountsFromTwo() throws Exception {
		String dir = tmp.getRoot().getPath() + "/";
		// A free name comes back unchanged. When it is taken, the counter goes in front of the
		// whole file name, not before the extension, and it starts at 2.
		assertEquals(dir + "a.jpg", MemoryUtils.getUniqueFileName(dir + "a.jpg"));
		write("a.jpg", "");
		assertEquals(dir + "(2) a.jpg", MemoryUtils.getUniqueFileName(dir + "a.jpg"));
		write("(2) a.jpg", "");
		assertEquals(dir + "(3) a.jpg", MemoryUtils.getUniqueFileName(dir + "a.jpg"));
	}

	@Test
	public void zipEntriesAreNamedFromTheBaseAndAnEmptyFolderIsKept() throws Exception {
		File base = tmp.getRoot();
		File a = write("a.txt", "a");
		write("d/b.txt", "b");
		new File(base, "d/empty").mkdirs();
		// With a null stream, zipFiles writes a zip file and returns its path. A plain file and a
		// directory can be mixed, and entry names are relative to base. The empty folder survives
		// only as an "empty.txt" entry inside it.
		String zip = MemoryUtils.zipFiles(new File[] {a, new File(base, "d")}, base, null);
		assertEquals(List.of("a.txt", "d/b.txt", "d/empty/empty.txt"), zipNames(zip));
		// The zip is written beside the directory under the directory's name plus ".zip", and its
		// entries are named relative to the directory itself.
		String dirZip = MemoryUtils.zipDirectory(base + "/d", null, null);
		assertEquals(base + "/d.zip", dirZip);
		assertEquals(List.of("b.txt", "empty/empty.txt"), zipNames(dirZip));
		// A second zip of the same directory does not overwrite the first. It takes the next free
		// name, following the same "(2) " rule as getUniqueFileName.
		assertEquals(base + "/(2) d.zip", MemoryUtils.zipDirectory(base + "/d", null, null));
	}

	@Test
	public void unzipRefusesAnEntryThatLeavesItsFolderAndClosesTheZip() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The second name resolves to the sibling folder "inx". That path still begins with the
		// text of the zip's folder "in", so both a parent-folder entry and a same-prefix sibling
		// must be refused.
		for (String evil : new String[] {"../evil.txt", "../inx/evil.txt"}) {
			// A new folder in each round keeps the two rounds' zips and outputs apart.
			File zip = new File(tmp.newFolder(), "in/z.zip");
			zip.getParentFile().mkdirs();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				out.putNextEntry(new ZipEntry(evil));
				out.write('x');
			}
			// Each entry must make unzipFile fail with an IOException.
			assertThrows(IOException.class, () -> MemoryUtils.unzipFile(ctx, zip));
			// The entry's target, resolved from the zip's folder, must not have been created.
			assertFalse(evil, new File(zip.getParent(), evil).exists());
			// Each open descriptor of this process is listed. None may resolve to the zip, so
			// unzipFile must close the zip even when it throws.
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse("the zip is left open", fd.getCanonicalPath().equals(zip.getCanonicalPath()));
		}
	}
}
