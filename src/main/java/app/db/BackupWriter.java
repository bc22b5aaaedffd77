/*
 * Backup archives of the databases. write() takes an online Derby backup of KeDB and/or KeLogDB
 * into a temporary directory and packs it as a ZIP: the entry "VERSION" holds the manager version,
 * the database files follow under "KeDB/" and "KeLogDB/". With a non-empty password the ZIP is
 * encrypted (AES, key derived from the password). The extract methods unpack an archive into a
 * new temporary directory and return that directory, which holds KeDB and/or KeLogDB for a Derby
 * restoreFrom.
 */
package app.db;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class BackupWriter {
	private static final BackupWriter INSTANCE = new BackupWriter();
	private static final byte[] MAGIC = "KEBK1".getBytes(StandardCharsets.US_ASCII);
	static final String VERSION_ENTRY = "VERSION";

	public static BackupWriter getInstance() {
		return INSTANCE;
	}

	public static void deleteAll(File file) throws IOException {
		if (file.isDirectory()) {
			FileUtils.deleteDirectory(file);
		} else {
			Files.deleteIfExists(file.toPath());
		}
	}

	/** Writes the given databases (either may be null) and the version into one archive. */
	public void write(DbSession db, DbSession logDb, OutputStream out, String version, String password) throws SQLException, IOException {
		File dir = Files.createTempDirectory("kedb-backup-").toFile();
		try {
			if (db != null) {
				backupInto(db, dir);
			}
			if (logDb != null) {
				backupInto(logDb, dir);
			}
			OutputStream target = encrypting(out, password);
			ZipOutputStream zip = new ZipOutputStream(target);
			zip.putNextEntry(new ZipEntry(VERSION_ENTRY));
			zip.write(String.valueOf(version == null ? "" : version).getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			for (File file : FileUtils.listFiles(dir, null, true)) {
				String name = dir.toURI().relativize(file.toURI()).getPath();
				zip.putNextEntry(new ZipEntry(name));
				FileUtils.copyFile(file, zip);
				zip.closeEntry();
			}
			zip.finish();
			if (target != out) {
				target.close();
			} else {
				zip.flush();
			}
		} finally {
			deleteAll(dir);
		}
	}

	/** Online backup: Derby writes the database into dir under its own name (KeDB or KeLogDB). */
	private static void backupInto(DbSession db, File dir) throws SQLException {
		CallableStatement cs = db.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
		try {
			cs.setString(1, dir.getAbsolutePath());
			cs.execute();
			db.getConnection().commit();
		} finally {
			cs.close();
		}
	}

	/** Unpacks the archive into a new temporary directory and returns it. */
	File extract(InputStream in, String password) throws IOException {
		File dir = Files.createTempDirectory("kedb-restore-").toFile();
		boolean done = false;
		try {
			ZipInputStream zip = new ZipInputStream(decrypting(in, password));
			ZipEntry entry;
			boolean any = false;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName()).getCanonicalFile();
				if (!file.getPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("Archive entry outside the target directory: " + entry.getName());
				}
				any = true;
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(file);
				try {
					IOUtils.copy(zip, fos);
				} finally {
					fos.close();
				}
			}
			if (!any) {
				throw new IOException("Not a database backup, or wrong password");
			}
			done = true;
			return dir;
		} finally {
			if (!done) {
				FileUtils.deleteQuietly(dir);
			}
		}
	}

	private String extractOne(InputStream in, String password, String dbName) throws IOException {
		File dir = extract(in, password);
		if (!new File(dir, dbName).isDirectory()) {
			deleteAll(dir);
			throw new IOException("The backup holds no " + dbName);
		}
		return dir.getAbsolutePath();
	}

	public String extractDb(InputStream in, String password) throws IOException {
		return extractOne(in, password, DerbyDatabase.DB_NAME);
	}

	public String extractLogDb(InputStream in, String password) throws IOException {
		return extractOne(in, password, LogDatabase.DB_NAME2);
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 128)).getEncoded();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}

	private static OutputStream encrypting(OutputStream out, String password) throws IOException {
		if (password == null || password.isEmpty()) {
			return out;
		}
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(salt);
		random.nextBytes(iv);
		out.write(MAGIC);
		out.write(salt);
		out.write(iv);
		try {
			return new CipherOutputStream(new NonClosing(out), cipher(Cipher.ENCRYPT_MODE, password, salt, iv));
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	private static InputStream decrypting(InputStream in, String password) throws IOException {
		if (password == null || password.isEmpty()) {
			return in;
		}
		DataInputStream data = new DataInputStream(in);
		byte[] magic = new byte[MAGIC.length];
		byte[] salt = new byte[16];
		byte[] iv = new byte[16];
		data.readFully(magic);
		if (!java.util.Arrays.equals(magic, MAGIC)) {
			throw new IOException("The backup is not encrypted with a password");
		}
		data.readFully(salt);
		data.readFully(iv);
		try {
			return new CipherInputStream(data, cipher(Cipher.DECRYPT_MODE, password, salt, iv));
		} catch (GeneralSecurityException ex) {
			throw new IOException(ex);
		}
	}

	/** Lets the cipher stream flush its last block without closing the caller's stream. */
	private static final class NonClosing extends java.io.FilterOutputStream {
		NonClosing(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			flush();
		}
	}
}
