package sun.security.ssl;

/*
 * Encoded distinguished name.
 */
final
class DistinguishedName
{
    /**
     * Raw encoded bytes; nothing here parses them.
     */
    byte name [];
}
