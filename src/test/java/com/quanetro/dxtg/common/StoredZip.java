package com.quanetro.dxtg.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BiFunction;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Test input packages rezipped with sizes in the local headers: the app's ZipArchive takes no data descriptors. */
public final class StoredZip {
    public static void write(byte[] zip, File file) throws IOException {
        write(new ByteArrayInputStream(zip), file, (name, data) -> data);
    }

    /** edit maps an entry's name and bytes to the bytes written. */
    public static void write(InputStream zip, File file, BiFunction<String, byte[], byte[]> edit) throws IOException {
        try (ZipInputStream in = new ZipInputStream(zip);
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = edit.apply(e.getName(), in.readAllBytes());
                CRC32 crc = new CRC32();
                crc.update(data);
                ZipEntry stored = new ZipEntry(e.getName());
                stored.setMethod(ZipEntry.STORED);
                stored.setSize(data.length);
                stored.setCrc(crc.getValue());
                out.putNextEntry(stored);
                out.write(data);
            }
        }
    }
}
