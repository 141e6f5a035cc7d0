/*
 * List entry with a title, subtitle, key and rank, ordered only by key: with keys "b" and "a", "a"
 * sorts first. Title, subtitle and rank never affect the order, and a null key throws on compare.
 */
package entries;

public class SortedEntry implements Comparable<SortedEntry> {
    String title;
    String subtitle;
    String key;
    int rank;

    public SortedEntry(String title, String subtitle, String key) {
        this.title = title;
        this.subtitle = subtitle;
        this.key = key;
    }

    @Override
    public int compareTo(SortedEntry other) {
        return key.compareTo(other.getKey());
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getKey() {
        return key;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }
}
