package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the site server's fingerprint encoder (stub server, test code): turns the plain
 * text fingerprint files of a Ref folder into the binary form that the app's
 * lbs.process.dataaccess readers deserialize (the form the decryptlib stand-in passes through).
 * ids.txt: one hex BSSID a line, numbered from 0 in order (a BssidMap); p_all.txt: lines
 * "x,y bssid:mean ..." (MeanPointers); bin.txt: one line "bssid,level,count,...;..."
 * (ListOfBinList: each level a bin of that one level; the counts are not part of that form).
 * Each form ends with one spare byte, which Serialization.deserialize reads.
 */
public class Fingerprints {
    private final Map<Long, Short> ids = new LinkedHashMap<>();

    public Fingerprints(String idsText) {
        for (String line : idsText.split("\n")) {
            if (line.trim().length() > 0) {
                ids.put(Long.parseLong(line.trim(), 16), (short) ids.size());
            }
        }
    }

    public byte[] encode(String fileName, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (fileName.equals("ids.txt")) {
            out.writeShort(ids.size());
            out.writeInt(ids.size());
            for (Map.Entry<Long, Short> e : ids.entrySet()) {
                out.writeLong(e.getKey());
                out.writeShort(e.getValue());
            }
        } else if (fileName.equals("p_all.txt")) {
            List<String> lines = new ArrayList<>();
            for (String line : text.split("\n")) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
            out.writeInt(lines.size());
            for (String line : lines) {
                String[] tokens = line.split(" +");
                String[] pos = tokens[0].split(",");
                out.writeFloat(Float.parseFloat(pos[0]));
                out.writeFloat(Float.parseFloat(pos[1]));
                out.writeInt(tokens.length - 1);
                for (int i = 1; i < tokens.length; i++) {
                    String[] pair = tokens[i].split(":");
                    out.writeShort(id(pair[0]));
                    out.writeFloat(Float.parseFloat(pair[1]));
                }
            }
        } else if (fileName.equals("bin.txt")) {
            String[] entries = text.trim().split(";");
            out.writeInt(entries.length);
            for (String entry : entries) {
                String[] parts = entry.split(",");
                out.writeShort(id(parts[0]));
                out.writeInt((parts.length - 1) / 2);
                for (int i = 1; i + 1 < parts.length; i += 2) {
                    out.writeShort(Short.parseShort(parts[i]));
                    out.writeShort(Short.parseShort(parts[i]));
                }
            }
        } else {
            return text.getBytes("UTF-8");
        }
        out.writeByte(0);
        out.close();
        return bytes.toByteArray();
    }

    private short id(String bssid) {
        Short id = ids.get(Long.parseLong(bssid, 16));
        if (id == null) {
            throw new IllegalArgumentException("BSSID not in ids.txt: " + bssid);
        }
        return id;
    }
}
