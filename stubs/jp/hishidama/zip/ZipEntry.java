// Stand-in for the hishidama zip library's ZipEntry: the name of one file in the archive.
package jp.hishidama.zip;

public class ZipEntry {

    private final String name;

    public ZipEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
