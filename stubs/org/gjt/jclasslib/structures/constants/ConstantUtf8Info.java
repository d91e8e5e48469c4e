// Stand-in for jclasslib's ConstantUtf8Info, which no registry here serves: a Utf8 constant
// whose text can be replaced, kept as an Apache BCEL constant.
package org.gjt.jclasslib.structures.constants;

import java.nio.charset.StandardCharsets;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.gjt.jclasslib.structures.CPInfo;

public class ConstantUtf8Info extends CPInfo {

    public ConstantUtf8Info(ConstantUtf8 constant, ConstantPool pool) {
        super(constant, pool);
    }

    // A new entry, to be given its text and added to the pool.
    public ConstantUtf8Info() {
        super(null, null);
    }

    // The new text comes as UTF-8, the encoding of a class file's Utf8 entries.
    public void setBytes(byte[] bytes) {
        constant = ConstantUtf8.getInstance(new String(bytes, StandardCharsets.UTF_8));
    }
}
