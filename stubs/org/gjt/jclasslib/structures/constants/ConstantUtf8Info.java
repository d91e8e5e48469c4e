// Stand-in for jclasslib's ConstantUtf8Info, which no registry here serves: a new Utf8 constant
// given its text, kept as an Apache BCEL constant.
package org.gjt.jclasslib.structures.constants;

import java.nio.charset.StandardCharsets;

import org.apache.bcel.classfile.ConstantUtf8;
import org.gjt.jclasslib.structures.CPInfo;

public class ConstantUtf8Info extends CPInfo {

    // A new entry, to be given its text and added to the pool.
    public ConstantUtf8Info() {
        super(null, null);
    }

    // The new text comes as UTF-8, the encoding of a class file's Utf8 entries.
    public void setBytes(byte[] bytes) {
        constant = ConstantUtf8.getInstance(new String(bytes, StandardCharsets.UTF_8));
    }
}
