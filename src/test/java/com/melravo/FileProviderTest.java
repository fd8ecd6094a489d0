/*
 * Checks the app's FileProvider under the com.melravo.fileprovider authority. A file written under
 * files/shared gets a content URI that reads back its bytes, and a file outside that folder is
 * refused.
 */
package com.melravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
	/**
	 * Must equal the provider's authority in the manifest.
	 */
	private static final String AUTHORITY = "com.melravo.fileprovider";

	@Test
	public void sharesFilesUnderConfiguredPathsOnly() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(context.getFilesDir(), "shared/note.txt");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));

		Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);

		assertEquals("content", uri.getScheme());
		assertEquals(AUTHORITY, uri.getAuthority());
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		File outside = File.createTempFile("outside", ".txt");
		// createTempFile puts the file in the system temp directory, which the provider does not
		// map, so getUriForFile throws IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(context, AUTHORITY, outside));
	}
}
