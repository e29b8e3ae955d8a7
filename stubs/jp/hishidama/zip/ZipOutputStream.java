// Stand-in for the hishidama zip library's ZipOutputStream: writes a zip, encrypted with the given
// password (ZipCrypto), by handing on to zip4j's ZipOutputStream, which zip4j's ZipFile reads back.
package jp.hishidama.zip;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ZipOutputStream extends OutputStream {

    private final OutputStream out;
    private final Charset charset;
    private char[] password;
    /** Made at the first entry, once the password is known. */
    private net.lingala.zip4j.io.outputstream.ZipOutputStream zip;
    private boolean finished;

    public ZipOutputStream(OutputStream out, String encoding) {
        this.out = out;
        this.charset = Charset.forName(encoding);
    }

    public void setPassword(byte[] password) {
        this.password = new String(password, StandardCharsets.UTF_8).toCharArray();
    }

    public void putNextEntry(ZipEntry entry) throws IOException {
        if (zip == null) {
            // zip4j closes the stream it writes to; finish() must leave this one open.
            OutputStream unclosed = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    out.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    out.flush();
                }
            };
            zip = new net.lingala.zip4j.io.outputstream.ZipOutputStream(unclosed, password, charset);
        } else {
            zip.closeEntry();
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip(entry.getName());
        if (password != null && password.length > 0) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        }
        zip.putNextEntry(parameters);
    }

    @Override
    public void write(int b) throws IOException {
        entryStream().write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        entryStream().write(b, off, len);
    }

    private OutputStream entryStream() throws IOException {
        if (zip == null || finished) {
            throw new IOException("no open zip entry");
        }
        return zip;
    }

    /** Ends the last entry and writes the central directory, leaving the target stream open. */
    public void finish() throws IOException {
        if (zip != null && !finished) {
            finished = true;
            zip.closeEntry();
            zip.close();
        }
    }

    @Override
    public void close() throws IOException {
        finish();
        out.close();
    }
}
