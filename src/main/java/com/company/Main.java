/*
 * Translates the string literals in a jar's class files through a text dictionary, driven from the
 * command line. The -o and -d options are read first, and the dictionary lines are loaded into the
 * shared static array dic. Init mode then reads the constant pool of each .class entry and writes
 * KEY/VALUE stubs for its string constants. Do mode extracts the jar into tmp/, counts and
 * rewrites the class files there, packs tmp/ into a new jar and deletes tmp/. The static counters
 * link count_class_files to change_class, which must run after it because its progress line
 * divides by that count.
 */
package com.company;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.gjt.jclasslib.io.ClassFileWriter;
import org.gjt.jclasslib.structures.CPInfo;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.constants.ConstantStringInfo;
import org.gjt.jclasslib.structures.constants.ConstantUtf8Info;

public class Main {

    /**
     * Dictionary file that init writes; -o overrides it, and in do mode the same option names the
     * new jar instead.
     */
    public static String output_file="dic.txt";
    /**
     * Dictionary lines in file order, with blank and '#' lines dropped and each literal
     * backslash-n turned into a newline; the capacity is fixed at 100000 and unused slots stay
     * null, which every lookup skips.
     */
    public static String[] dic;
    public static boolean use_dic=false;
    /**
     * Set when the -o file is the same canonical file as one of the dictionary files read, so init
     * appends to it rather than truncating it.
     */
    public static boolean output_in_dic=false;
    public static String jar_path;
    /**
     * count_class_files fills build_file_count and change_class advances build_now_count; their
     * ratio is the do-mode progress percentage, and neither is ever reset.
     */
    public static int build_file_count =0,build_now_count=0;

    public static void main(String[] args) throws Exception {

        // An empty argument list or a help flag prints usage and exits with status 0 before
        // anything is read.
        if(args.length==0||args[0].equals("--help")||args[0].equals("-h")) {
            help_info();
            System.exit(0);
        }

        for(int i=0;i<args.length;i++){
            // Needs at least two arguments after -o so the jar path stays last; "init -o out.txt
            // p.jar" gives i=1 and length 4 > 3, while "init -o p.jar" keeps the default.
            if(args[i].equals("-o")&&args.length>i+2)
                output_file=args[i+1];
        }

        for(int i=0;i<args.length;i++){
            // Uses the same guard as -o. A directory loads every plain .txt file in it into one
            // array, while a single file is loaded alone; a repeated -d replaces the earlier
            // array.
            if(args[i].equals("-d")&&args.length>i+2)
            {
                File dic_file=new File(args[i+1]);
                if(dic_file.exists()){
                    if(dic_file.isDirectory()) {
                        File[] dic_files = dic_file.listFiles();
                        if (dic_files != null) {
                            // index is shared across files, so their lines follow one another in
                            // dic in listing order.
                            int index=0;
                            dic=new String[100000];
                            use_dic=true;
                            for (File file : dic_files) {
                                if (!file.isDirectory() && file.getName().length() > 3 && file.getName().endsWith(".txt")) {
                                    if (file.getCanonicalFile().equals(new File(output_file).getCanonicalFile()))
                                        output_in_dic = true;
                                    InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
                                    BufferedReader br = new BufferedReader(reader);
                                    String line = br.readLine();
                                    while (line != null) {
                                        // The empty test comes first so substring(0,1) never sees
                                        // an empty line. Dropping blank lines matters: init writes
                                        // a blank line after each VALUE:, and skipping it leaves
                                        // each KEY line directly before its VALUE line, which
                                        // change_class relies on.
                                        if (line.equals("") || line.substring(0, 1).equals("#")) {
                                            line = br.readLine();
                                            continue;
                                        }
                                        // Undoes the escaping that init applies, so a backslash
                                        // followed by n in the file becomes a real newline and
                                        // matches the constant's text.
                                        dic[index] = line.replaceAll("\\\\n", "\n");
                                        index++;
                                        line = br.readLine();
                                    }
                                    br.close();
                                }
                            }
                        }
                    }
                    else {
                        if(dic_file.getCanonicalFile().equals(new File(output_file).getCanonicalFile()))
                            output_in_dic=true;
                        InputStreamReader reader = new InputStreamReader(new FileInputStream(dic_file));
                        BufferedReader br = new BufferedReader(reader);
                        int index=0;
                        dic=new String[100000];
                        String line = br.readLine();
                        while(line!=null)
                        {
                            if(line.equals("")||line.substring(0,1).equals("#")) {
                                line = br.readLine();
                                continue;
                            }
                            dic[index]=line.replaceAll("\\\\n","\n");
                            index++;
                            line = br.readLine();
                        }
                        br.close();
                        use_dic=true;
                    }
                }
                else
                {
                    // A -d path that does not exist ends the program with status 0.
                    System.out.println("Dic not exist!");
                    System.exit(0);
                }
            }
        }

        if(args[0].equals("init"))
        {
            // The jar is always the last argument. It is opened three times: zf reads entry
            // contents, zin walks the entries and countzin only counts them for progress.
            ZipFile zf = new ZipFile(args[args.length-1]);
            InputStream in = new BufferedInputStream(new FileInputStream(args[args.length-1]));
            ZipInputStream zin = new ZipInputStream(in);
            InputStream in2 = new BufferedInputStream(new FileInputStream(args[args.length-1]));
            ZipInputStream countzin = new ZipInputStream(in2);
            int zincount=0;
            while (countzin.getNextEntry() != null) {
                zincount++;
            }
            ZipEntry ze;
            int nowcount=0;
            // Appends when no dictionary is given or the output is one of the dictionary files read,
            // and overwrites otherwise.
            FileWriter new_dic=new FileWriter(output_file,!use_dic||output_in_dic);
            PrintWriter out = new PrintWriter(new_dic);

            while ((ze = zin.getNextEntry()) != null) {
                if(!ze.isDirectory())
            {
                if(ze.getName().endsWith(".class"))
                {

                    // zincount includes directories and non-class entries, so the percentage can
                    // stay below 100; with 200 entries and nowcount 50 it prints "[ 25% ]".
                    // zincount cannot be zero here, because this line runs only after an entry was
                    // read.
                    System.out.println("["+" "+nowcount*100/zincount+"% ]");
                    nowcount++;
                    DataInputStream di = new DataInputStream(zf.getInputStream(ze));

                    ClassFile cf = new ClassFile();
                    cf.read(di);

                    CPInfo[] infos = cf.getConstantPool();
                    if (infos.length > 0) {
                        for (int i = 0; i < infos.length; i++) {
                            // Only non-empty string literal constants are exported; class, member
                            // and descriptor names are other constant kinds and are ignored.
                            if (infos[i] != null && infos[i].getTagVerbose().equals("CONSTANT_String_info")&&infos[i].getVerbose().length()>0) {
                                if(use_dic) {
                                    boolean to_continue = false;
                                    // This is a linear search over all 100000 slots for each
                                    // constant, comparing raw text against lines whose newlines
                                    // were restored on load. dic is not updated here, so a string
                                    // found in several classes of this jar is written once per
                                    // occurrence.
                                    for (String text : dic) {
                                        if (text == null || text.length() <= 0) continue;
                                        if (text.equals("KEY:" + infos[i].getVerbose())) {
                                            to_continue = true;
                                            break;
                                        }
                                    }
                                    if (to_continue) continue;
                                }
                                // Newlines are written as backslash-n so each key fits on one
                                // line; each stub is the KEY line, an empty VALUE: line to fill
                                // in, and a blank separator.
                                out.println("KEY:" + infos[i].getVerbose().replaceAll("\n","\\\\n"));
                                out.println("VALUE:");
                                out.println();
                            }
                        }
                    }
                    di.close();
                }
            }
            }
            out.flush();
            out.close();
            zin.closeEntry();
            zin.close();
            countzin.close();
            zf.close();
        }
        else if(args[0].equals("do"))
        {
            // Without a dictionary, do mode exits with status 0 before touching the jar.
            if(!use_dic)
            {
                System.out.println("Do mode needs a dic. Use -d dic path.");
                System.exit(0);
            }
            System.out.println("Unziping jar file...");
            unzip(args[args.length-1]);
            System.out.println("Replace text in class files...");
            // Counting must come before change_class, whose progress line divides by
            // build_file_count.
            count_class_files("tmp/");
            change_class("tmp/");
            System.out.println("Build new jar file...");
            String jar_name="new.jar";
            // Here -o names the output jar, which defaults to new.jar in the working directory.
            for(int i=0;i<args.length;i++){
                if(args[i].equals("-o")&&args.length>i+2)
                    jar_name=args[i+1];
            }
            dozip(jar_name);
        }
    }

    public static void help_info()
    {
        System.out.println("Minecraft Plugin Translate Tool");
        System.out.println("Usage: java -jar pf.jar [init/do] [option] plugin.jar");
        System.out.println("Options:");
        System.out.println("-o Output file.Used in init mode.Default is dic.txt");
        System.out.println("-d dic path.If is folder all the txt file will be use.");
    }

    /**
     * Extracts the jar into tmp/ under the working directory using zip4j; any ZipException ends
     * the program with status 1.
     */
    public static void unzip(String jar_file) {

        try {
            String unzip_path="tmp/";
            File t=new File(unzip_path);
            t.mkdir();
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(jar_file);
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            for(FileHeader fileHeader :fileHeaders){
                // Skips entries whose names resolve outside tmp/, such as "../x", so extraction
                // writes only inside that folder.
                if(!isInsideFolder(t, fileHeader.getFileName()))
                    continue;
                if(!fileHeader.isDirectory())
                {
                    zipFile.extractFile(fileHeader,unzip_path);
                }
                else
                {
                    // Directory entries are created explicitly, so empty folders survive the round
                    // trip.
                    File f = new File(unzip_path+fileHeader.getFileName());
                    f.mkdirs();
                }
            }
        } catch (ZipException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Both paths get a trailing separator so that a sibling such as tmp2 does not count as inside
     * tmp. For base /w/tmp and name "../x", the target /w/x/ does not start with /w/tmp/. A path
     * that cannot be resolved counts as outside.
     */
    private static boolean isInsideFolder(File base, String name) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            String target = new File(base, name).getCanonicalPath() + File.separator;
            return target.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Packs the top-level entries of tmp/ into filename with default zip4j parameters, adding
     * folders recursively, so paths under tmp/ become the jar's root paths.
     */
    public static void dozip(String filename) {
        try {
            String unzip_path="tmp/";
            File f=new File(unzip_path);
            File[] fs=f.listFiles();
            ZipParameters parameters = new ZipParameters();
            // An existing jar is replaced, not added to.
            new File(filename).delete();
            net.lingala.zip4j.core.ZipFile destFile = new net.lingala.zip4j.core.ZipFile(filename);
            for(int i=0 ; i<fs.length; i++){
                if(fs[i].isDirectory()){
                    destFile.addFolder(fs[i],parameters);
                }else{
                    destFile.addFile(fs[i],parameters);
                }
            }
            // Reached only when packing raised no ZipException; otherwise tmp/ is left in place and
            // the program exits with status 1.
            delete(f);
        } catch (ZipException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Removes a file or a directory tree depth-first and returns whether dir itself was removed.
     */
    public static boolean delete(File dir) {
        if (dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            // stops at the first child that cannot be deleted
            for (int i = 0; i < listFiles.length && delete(listFiles[i]); i++) {
            }
        }
        return dir.delete();
    }

    /**
     * Recursively rewrites each .class file under path in place. For each string constant it looks
     * for a dictionary line "KEY:" plus the text that is directly followed by a "VALUE:" line. It
     * then appends a new Utf8 constant holding the value and points the string constant at it.
     */
    public static void change_class(String path) throws Exception {

        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length == 0) {
                return;
            } else {
                for (File file2 : files) {
                    if (file2.isDirectory()) {
                        change_class(file2.getAbsolutePath());
                    } else {
                        if(file2.getName().endsWith(".class"))
                        {
                            System.out.println("["+" "+build_now_count*100/build_file_count+"% ]"+file2.getName());
                            build_now_count++;
                            FileInputStream fis = new FileInputStream(file2.getAbsolutePath());
                            DataInput di = new DataInputStream(fis);
                            ClassFile cf = new ClassFile();
                            cf.read(di);
                            CPInfo[] infos = cf.getConstantPool();
                            // count is taken before the loop, so Utf8 entries appended during it
                            // are not visited.
                            int count = infos.length;
                            for (int i = 0; i < count; i++) {
                                // Only string literals are translated. Each gets a new Utf8 entry,
                                // so a name that shares the old entry keeps its text.
                                if (infos[i] != null && infos[i].getTagVerbose().equals("CONSTANT_String_info")&&infos[i].getVerbose().length()>0) {
                                    // The first matching KEY wins, and later duplicates in dic are
                                    // never reached.
                                    for(int u=0;u<dic.length;u++)
                                    {
                                        if(dic[u]==null||dic[u].length()<=0) continue;
                                        // a matching KEY line is followed by its VALUE line
                                        if(dic.length>u+1&&dic[u+1]!=null&&dic[u].equals("KEY:"+infos[i].getVerbose())&&dic[u+1].length()>6&&dic[u+1].startsWith("VALUE:"))
                                        {
                                            ConstantUtf8Info uInfo = new ConstantUtf8Info();
                                            // Strips the six-character "VALUE:" prefix. An empty
                                            // value fails the length check above and leaves the
                                            // constant unchanged. Class files hold UTF-8 text.
                                            uInfo.setBytes(dic[u+1].substring(6,dic[u+1].length()).getBytes(StandardCharsets.UTF_8));
                                            // Growing the pool at its end keeps existing indexes
                                            // valid; a pool of 40 grows to 41, and the string
                                            // constant then points to index 40.
                                            infos = Arrays.copyOf(infos, infos.length + 1);
                                            infos[infos.length - 1] = uInfo;
                                            ((ConstantStringInfo)infos[i]).setStringIndex(infos.length - 1);
                                            break;
                                        }

                                    }
                                }
                            }
                            // The grown array must be set back on cf, because copyOf made a new
                            // one. The input stream is closed before writing because the output
                            // replaces the same file.
                            cf.setConstantPool(infos);
                            fis.close();
                            ClassFileWriter.writeToFile(file2, cf);
                        }
                    }
                }
            }
        } else {
           // A missing path prints an empty line and changes nothing.
           System.out.println("");
        }

    }

    /**
     * Adds the number of .class files under path to build_file_count, recursing into
     * subdirectories; it adds to the current value rather than resetting it.
     */
    public static void count_class_files(String path) throws Exception {

        File file = new File(path);
        if (file.exists()) {
            File[] files = file.listFiles();
            if (files.length == 0) {
                return;
            } else {
                for (File file2 : files) {
                    if (file2.isDirectory()) {
                        count_class_files(file2.getAbsolutePath());
                    } else {
                        if(file2.getName().endsWith(".class"))
                            build_file_count++;
                    }
                }
            }
        }

    }
}
