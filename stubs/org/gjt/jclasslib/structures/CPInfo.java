// Stand-in for jclasslib's CPInfo, which no registry here serves: one entry of a class file's
// constant pool, read through Apache BCEL.
package org.gjt.jclasslib.structures;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.ConstantString;

public class CPInfo {

    protected Constant constant;
    private final ConstantPool pool;

    public CPInfo(Constant constant, ConstantPool pool) {
        this.constant = constant;
        this.pool = pool;
    }

    // The kind of constant, e.g. CONSTANT_String_info.
    public String getTagVerbose() {
        return Const.getConstantName(constant.getTag()) + "_info";
    }

    // A String constant gives the text it refers to, a Utf8 constant its own text.
    public String getVerbose() {
        if (constant instanceof ConstantString)
            return ((ConstantString) constant).getBytes(pool);
        return pool.constantToString(constant);
    }
}
