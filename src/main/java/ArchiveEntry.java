/**
 * Locates one named file in an archive's shared data by byte offset and length.
 */
class ArchiveEntry
{
    public FeatureFlags name;
    int offset;
    int length;
}
