// Stand-in for the OpenVPN library's ConfigParser (de.blinkt.openvpn.core): reads the text of an
// .ovpn profile into a VpnProfile. Understands client, dev, proto, remote, port and ca/cert/key
// (inline <ca>...</ca> blocks or file names); other directives and blocks are skipped.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        private static final long serialVersionUID = 1L;

        public ConfigParseError(String message) {
            super(message);
        }
    }

    private static final String INLINE = "[[INLINE]]";

    // Prefix that a file name in the profile is appended to (the side files were unpacked as
    // prefix + entry name).
    private final String folder;

    private boolean parsedSomething;
    private boolean client;
    private String device;
    private String proto;
    private String remoteHost;
    private String remotePort;
    private String remoteProto;
    private String defaultPort;
    private String ca;
    private String cert;
    private String key;

    /**
     * The folder prefix belongs only to this stub. The library's ConfigParser is built without
     * arguments and does not open files that the profile names.
     */
    public ConfigParser(String folder) {
        this.folder = folder == null ? "" : folder;
    }

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) {
                continue;
            }
            if (trimmed.startsWith("</")) {
                throw new ConfigParseError("Line " + lineNo + ": " + trimmed + " without an opening tag");
            }
            if (trimmed.startsWith("<") && trimmed.endsWith(">")) {
                String tag = trimmed.substring(1, trimmed.length() - 1).trim();
                StringBuilder content = new StringBuilder();
                boolean closed = false;
                while ((line = in.readLine()) != null) {
                    lineNo++;
                    if (line.trim().equals("</" + tag + ">")) {
                        closed = true;
                        break;
                    }
                    content.append(line).append('\n');
                }
                if (!closed) {
                    throw new ConfigParseError("Unterminated <" + tag + "> block");
                }
                inlineBlock(tag, content.toString());
                parsedSomething = true;
                continue;
            }
            directive(tokenize(trimmed, lineNo), lineNo);
            parsedSomething = true;
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        if (!parsedSomething) {
            throw new ConfigParseError("No configuration found");
        }
        VpnProfile profile = new VpnProfile();
        profile.mClient = client;
        if (device != null) {
            profile.mDevice = device;
        }
        if (remoteProto != null) {
            profile.mProto = remoteProto;
        } else if (proto != null) {
            profile.mProto = proto;
        }
        profile.mServerName = remoteHost;
        if (remotePort != null) {
            profile.mServerPort = remotePort;
        } else if (defaultPort != null) {
            profile.mServerPort = defaultPort;
        }
        profile.mCaContent = ca;
        profile.mCertContent = cert;
        profile.mKeyContent = key;
        return profile;
    }

    private void inlineBlock(String tag, String content) {
        if (tag.equals("ca")) {
            ca = content;
        } else if (tag.equals("cert")) {
            cert = content;
        } else if (tag.equals("key")) {
            key = content;
        }
        // other blocks (tls-auth, ...) are skipped
    }

    private void directive(List<String> args, int lineNo) throws IOException, ConfigParseError {
        if (args.isEmpty()) {
            return;
        }
        String name = args.get(0);
        if (name.equals("client")) {
            client = true;
        } else if (name.equals("dev")) {
            device = argument(args, 1, lineNo);
        } else if (name.equals("proto")) {
            proto = checkProto(argument(args, 1, lineNo), lineNo);
        } else if (name.equals("port")) {
            defaultPort = checkPort(argument(args, 1, lineNo), lineNo);
        } else if (name.equals("remote")) {
            if (args.size() < 2) {
                throw new ConfigParseError("Line " + lineNo + ": remote without a host");
            }
            String port = args.size() > 2 ? checkPort(args.get(2), lineNo) : null;
            String remoteProtocol = args.size() > 3 ? checkProto(args.get(3), lineNo) : null;
            // the first remote is the one used
            if (remoteHost == null) {
                remoteHost = args.get(1);
                remotePort = port;
                remoteProto = remoteProtocol;
            }
        } else if (name.equals("ca")) {
            String content = fileArgument(args, lineNo);
            if (content != null) {
                ca = content;
            }
        } else if (name.equals("cert")) {
            String content = fileArgument(args, lineNo);
            if (content != null) {
                cert = content;
            }
        } else if (name.equals("key")) {
            String content = fileArgument(args, lineNo);
            if (content != null) {
                key = content;
            }
        }
        // other directives are skipped
    }

    private String argument(List<String> args, int index, int lineNo) throws ConfigParseError {
        if (args.size() <= index) {
            throw new ConfigParseError("Line " + lineNo + ": " + args.get(0) + " needs an argument");
        }
        return args.get(index);
    }

    private String checkPort(String port, int lineNo) throws ConfigParseError {
        int value;
        try {
            value = Integer.parseInt(port);
        } catch (NumberFormatException e) {
            throw new ConfigParseError("Line " + lineNo + ": port is not a number: " + port);
        }
        if (value < 1 || value > 65535) {
            throw new ConfigParseError("Line " + lineNo + ": port out of range: " + port);
        }
        return String.valueOf(value);
    }

    private String checkProto(String value, int lineNo) throws ConfigParseError {
        String p = value.toLowerCase();
        if (p.equals("udp") || p.equals("udp4") || p.equals("udp6")
                || p.equals("tcp") || p.equals("tcp4") || p.equals("tcp6")
                || p.equals("tcp-client") || p.equals("tcp4-client") || p.equals("tcp6-client")) {
            return p;
        }
        throw new ConfigParseError("Line " + lineNo + ": unknown protocol: " + value);
    }

    // Contents of the file named by a ca/cert/key directive, or null for [[INLINE]] (the
    // content then comes from the block).
    private String fileArgument(List<String> args, int lineNo) throws IOException, ConfigParseError {
        String fileName = argument(args, 1, lineNo);
        if (fileName.equals(INLINE)) {
            return null;
        }
        // This stub reads the named ca, cert or key file during the parse, so a missing file makes
        // the whole parse fail. The library's parser instead stores the file name in the profile
        // and leaves loading the file to its import activity.
        File file = new File(folder + fileName);
        if (!file.isFile()) {
            throw new ConfigParseError("Line " + lineNo + ": file not found: " + file.getPath());
        }
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    // Splits a directive line on blanks; "double quotes" group an argument, and an unquoted
    // # or ; starts a comment.
    private static List<String> tokenize(String line, int lineNo) throws ConfigParseError {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#' || c == ';') {
                break;
            } else if (c == '"') {
                int end = line.indexOf('"', i + 1);
                if (end < 0) {
                    throw new ConfigParseError("Line " + lineNo + ": unterminated quote");
                }
                tokens.add(line.substring(i + 1, end));
                i = end + 1;
            } else {
                int start = i;
                while (i < n && !Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                tokens.add(line.substring(start, i));
            }
        }
        return tokens;
    }
}
