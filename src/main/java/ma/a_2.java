/*
 * Gives index 0 to 82 for lead byte 0xA4 with trail byte 0xA1 to 0xF3 (trail 0xA3 gives 2), else
 * -1; reads the bytes at offset and offset + 1.
 */
package ma;

public class a_2 extends b_2
{
    @Override
    protected int b(byte[] text, int offset)
    {
        if ((text[offset] & 0xFF) == 0xA4)
        {
            int code = text[offset + 1] & 0xFF;
            if (code >= 0xA1 && code <= 0xF3)
                return code - 0xA1;
        }
        return -1;
    }
}
