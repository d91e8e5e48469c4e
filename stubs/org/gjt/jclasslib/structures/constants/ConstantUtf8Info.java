// Stand-in for jclasslib's ConstantUtf8Info, which no registry here serves: a Utf8 constant
// whose text can be replaced, kept as an Apache BCEL constant.
package org.gjt.jclasslib.structures.constants;

import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantUtf8;
import org.gjt.jclasslib.structures.CPInfo;

public class ConstantUtf8Info extends CPInfo {

    public ConstantUtf8Info(ConstantUtf8 constant, ConstantPool pool) {
        super(constant, pool);
    }

    // The new text comes encoded in the platform's default charset, as Main encodes it.
    public void setBytes(byte[] bytes) {
        constant = ConstantUtf8.getInstance(new String(bytes));
    }
}
