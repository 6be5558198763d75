/**
 * Decodes a binary block into an array of Bounds records and an array of short-array commands,
 * each command tagged by its opcode in element 0. The constructor can start both arrays empty;
 * otherwise they stay null until parseEntries fills them. parseEntries advances a single cursor
 * through the bytes, and its small flag selects one-byte fields over two-byte big-endian fields.
 * Opcodes 1 and 9 register image data with ImageCache and store the values it returns. The
 * returned cursor lets a caller keep reading after the block.
 */
public final class BinaryBlockReader
{
    Bounds[] records;
    short[][] commands;

    /**
     * With initEmpty false, records and commands remain null, so code that reads them must run
     * parseEntries first.
     */
    public BinaryBlockReader(boolean initEmpty)
    {
        if (initEmpty)
        {
            this.records = new Bounds[0];
            this.commands = new short[0][];
        }
    }

    /**
     * Returns the offset just past the last byte consumed, and replaces both arrays on each call.
     * There are no length checks, so a truncated buffer throws ArrayIndexOutOfBoundsException
     * partway through.
     */
    public final int parseEntries(byte[] data, int offset, boolean small, boolean flag)
    {
        int pos;

        // Skips a header that is never read: 2 bytes in small form and 4 otherwise. For example,
        // offset 10 leaves pos at 12 or 14.
        if (small)
        {
            pos = offset + 1;
            ++pos;
        }
        else
        {
            pos = offset + 1;
            ++pos;
            ++pos;
            ++pos;
        }

        // The record count is read unsigned, so there are at most 255 records.
        final int _M_unsigned_byte = data[pos++] & 0xff;
        this.records = new Bounds[_M_unsigned_byte];

        for (int _M_record = 0; _M_record < _M_unsigned_byte; ++_M_record)
        {
            final short _M_record_index = (short) (data[pos++] & 0xff);
            short record_x1;
            short record_y1;
            short record_x2;
            short record_y2;

            // In small form x1 and y1 keep their sign (-128..127), while x2 and y2 are unsigned
            // (0..255). In large form all four are signed 16-bit; bytes 0xFF 0x10 give -256 | 16 =
            // -240.
            if (small)
            {
                record_x1 = data[pos++]; // signed
                record_y1 = data[pos++]; // signed
                record_x2 = (short) (data[pos++] & 0xff);
                record_y2 = (short) (data[pos++] & 0xff);
            }
            else
            {
                record_x1 = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                record_y1 = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                record_x2 = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                record_y2 = (short) (data[pos++] << 8 | data[pos++] & 0xff);
            }

            this.records[_M_record] = new Bounds(record_x1, record_y1, record_x2, record_y2, _M_record_index);
        }

        final int _M_command_length = data[pos++] & 0xff;
        this.commands = new short[_M_command_length][];
        // One two-slot output buffer is shared by every opcode-1 entry; it is safe to reuse
        // because both slots are copied into the command right after addImage.
        final int[] _M_image_arr = new int[2];

        for (int _M_command_index = 0; _M_command_index < _M_command_length; ++_M_command_index)
        {
            final byte command = data[pos++];
            short[] commands = null;

            // Layout: [0] opcode, [1] and [2] the leading pair, [3] and [4] the two values
            // addImage writes into the buffer.
            if (command == 1)
            {
                commands = new short[5];

                if (small)
                {
                    commands[1] = data[pos++]; // signed
                    commands[2] = data[pos++]; // signed
                }
                else
                {
                    commands[1] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    commands[2] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                }

                final int _M_data_image_count = data[pos++] & 0xff;
                // The high nibble plus one gives the image count and the low nibble gives the
                // index; 0x52 yields count 6 and index 2.
                final int _M_image_count = (_M_data_image_count >> 4) + 1;
                final int _M_image_index = _M_data_image_count & 15;
                // Four-byte big-endian signed int; only its first byte keeps the sign.
                final int packed_byte_offset = data[pos++] << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
                final int unpacked_byte_offset = data[pos++] & 0xff;

                ImageCache.addImage(packed_byte_offset, unpacked_byte_offset, _M_image_index, _M_image_count, flag, _M_image_arr);
                commands[3] = (short) _M_image_arr[0];
                commands[4] = (short) _M_image_arr[1];
            }
            else if (command == 9)
            {
                commands = new short[5];

                if (small)
                {
                    commands[1] = data[pos++]; // signed
                    commands[2] = data[pos++]; // signed
                }
                else
                {
                    commands[1] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    commands[2] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                }

                // [3] is a signed byte; [4] is the slot acquireCacheSlot returns for a four-byte
                // big-endian value, narrowed to short.
                commands[3] = data[pos++];
                final short _M_image_code = (short) ImageCache.acquireCacheSlot(data[pos++] << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
                commands[4] = _M_image_code;
            }
            else if (command == 7)
            {
                // Read like a Bounds record: in small form the first two values are signed and the
                // last two unsigned.
                commands = new short[5];

                if (small)
                {
                    commands[1] = data[pos++]; // signed
                    commands[2] = data[pos++]; // signed
                    commands[3] = (short) (data[pos++] & 0xff);
                    commands[4] = (short) (data[pos++] & 0xff);
                }
                else
                {
                    commands[1] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    commands[2] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    commands[3] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    commands[4] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                }
            }
            else
            {
                // Every remaining opcode shares this prefix. The first value is always one signed
                // byte and the second is always two bytes, whatever small says.
                final short w = data[pos++]; // signed
                final short h = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                int idx;
                int cmd_length;

                // Opcode 8 is sized later, from its own count byte.
                if (command != 8)
                {
                    commands = new short[7];
                }

                if (small)
                {
                    if (command == 8)
                    {
                        // Opcode 8 holds a count n followed by n*6 values, so the array has 4+6n
                        // slots; n=2 gives 16 slots with values in 4..15.
                        cmd_length = data[pos++] & 0xff;
                        commands = new short[4 + cmd_length * 6];
                        commands[3] = (short) cmd_length;
                        idx = cmd_length * 6;

                        for (int i = 0; i < idx; ++i)
                        {
                            commands[i + 4] = data[pos++]; // signed
                        }
                    }
                    else
                    {
                        commands[3] = data[pos++]; // signed
                        commands[4] = data[pos++]; // signed

                        // Opcode 4 keeps its last two small values signed, while the other opcodes
                        // read them unsigned.
                        if (command == 4)
                        {
                            commands[5] = data[pos++]; // signed
                            commands[6] = data[pos++]; // signed
                        }
                        else
                        {
                            commands[5] = (short) (data[pos++] & 0xff);
                            commands[6] = (short) (data[pos++] & 0xff);
                        }
                    }
                }
                else
                {
                    // By default the large form reads four 16-bit values into [3]..[6]; opcode 8
                    // changes the start to 4 and the count to 6n.
                    cmd_length = 4;
                    idx = 3;

                    if (command == 8)
                    {
                        final short _M_cmd_length = (short) (data[pos++] & 0xff);
                        commands = new short[4 + _M_cmd_length * 6];
                        commands[3] = _M_cmd_length;
                        idx = 4;
                        cmd_length = _M_cmd_length * 6;
                    }

                    for (int i = 0; i < cmd_length; ++i)
                    {
                        commands[idx + i] = (short) (data[pos++] << 8 | data[pos++] & 0xff);
                    }
                }

                // Written after the branches because opcode 8 only creates its array inside them.
                commands[1] = w;
                commands[2] = h;
            }

            // Stored as a signed byte, so an opcode byte above 127 ends up negative here.
            commands[0] = command; // signed
            this.commands[_M_command_index] = commands;
        }

        return pos;
    }
}
