/*
 * Encodes debug events as opcode bytes with LEB128 operands, storing the last emitted code address
 * and line so that each event is written as a delta from them. Every emit method except
 * emitSpecialOpcode first calls advancePc, which moves the address forward, and then writes its
 * own opcode. emitSpecialOpcode packs a line delta and an address delta into a single byte when
 * they fit, and falls back to opcode 2 and advancePc when they do not. reset zeroes the address
 * and sets the starting line before a new sequence.
 */
package belnodor.encoding;

import java.io.IOException;

import belnodor.errors.EncodingException;

public final class DebugInfoWriter {
    private final StringSection strings;
    private final TypeSection types;
    private final DataWriter output;
    private int lastLine;
    private int lastAddress;

    DebugInfoWriter(StringSection strings, TypeSection types, DataWriter output) {
        this.strings = strings;
        this.types = types;
        this.output = output;
    }

    final void reset(int i) {
        this.lastAddress = 0;
        this.lastLine = i;
    }

    public final void emitStartLocal(int address, int register, CharSequence name, CharSequence type, CharSequence sargvalues) throws IOException {
        int nameIndex = this.strings.getItemIndex(name);
        int typeIndex = this.types.getItemIndex(type);
        int signatureIndex = this.strings.getItemIndex(sargvalues);
        advancePc(address);
        // An index of -1 selects opcode 3, which has no signature operand. Each index is written
        // plus one, so -1 becomes 0.
        if (signatureIndex == -1) {
            this.output.write(3);
            DataWriter.writeUleb128(this.output, register);
            DataWriter.writeUleb128(this.output, nameIndex + 1);
            DataWriter.writeUleb128(this.output, typeIndex + 1);
            return;
        }
        this.output.write(4);
        DataWriter.writeUleb128(this.output, register);
        DataWriter.writeUleb128(this.output, nameIndex + 1);
        DataWriter.writeUleb128(this.output, typeIndex + 1);
        DataWriter.writeUleb128(this.output, signatureIndex + 1);
    }

    public final void emitEndLocal(int address, int reg) throws IOException {
        advancePc(address);
        this.output.write(5);
        DataWriter.writeUleb128(this.output, reg);
    }

    public final void emitRestartLocal(int address, int reg) throws IOException {
        advancePc(address);
        this.output.write(6);
        DataWriter.writeUleb128(this.output, reg);
    }

    public final void emitPrologueEnd(int address) throws IOException {
        advancePc(address);
        this.output.write(7);
    }

    public final void emitEpilogueBegin(int address) throws IOException {
        advancePc(address);
        this.output.write(8);
    }

    public final void emitSpecialOpcode(int address, int line) throws IOException {
        int lineDelta = line - this.lastLine;
        int addressDelta = address - this.lastAddress;
        if (addressDelta < 0) {
            throw new EncodingException("debug info items must have non-decreasing code addresses");
        }
        if (lineDelta < -4 || lineDelta > 10) {
            int i = line - this.lastLine;
            if (i != 0) {
                this.output.write(2);
                DataWriter.writeSleb128(this.output, i);
                this.lastLine = line;
            }
            lineDelta = 0;
        }
        // These bounds keep the packed byte at or below 255. An address delta of 16 with a line
        // delta of 1 gives 255, and 16 with a line delta of 2 would give 256. In such cases the
        // address moves through advancePc and the byte carries an address delta of 0.
        if ((lineDelta < 2 && addressDelta > 16) || (lineDelta > 1 && addressDelta > 15)) {
            advancePc(address);
            addressDelta = 0;
        }
        // Example: an address delta of 3 and a line delta of 1 give 45 + 10 + 5 = 60.
        this.output.write((byte) ((((addressDelta * 15) + 10) + (lineDelta + 4)) & 255));
        this.lastLine += lineDelta;
        this.lastAddress += addressDelta;
    }

    public final void emitSetFile(int address, CharSequence buf) throws IOException {
        advancePc(address);
        this.output.write(9);
        DataWriter.writeUleb128(this.output, this.strings.getItemIndex(buf) + 1);
    }

    /**
     * Writes nothing when the address equals or trails lastAddress.
     */
    private void advancePc(int address) throws IOException {
        int addressDelta = address - this.lastAddress;
        if (addressDelta > 0) {
            this.output.write(1);
            DataWriter.writeUleb128(this.output, addressDelta);
            this.lastAddress = address;
        }
    }
}
