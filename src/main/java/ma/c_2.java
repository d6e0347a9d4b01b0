/*
 * Gives index 0 to 82 for lead byte 0x82 with trail byte 0x9F to 0xF1 (trail 0xA1 gives 2), else
 * -1; reads the bytes at offset and offset + 1.
 */
package ma;

public class c_2 extends b_2
{
    @Override
    protected int b(byte[] text, int offset)
    {
        if ((text[offset] & 0xFF) == 0x82)
        {
            int code = text[offset + 1] & 0xFF;
            if (code >= 0x9F && code <= 0xF1)
                return code - 0x9F;
        }
        return -1;
    }
}
