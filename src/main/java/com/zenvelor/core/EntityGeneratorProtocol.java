/*
 * Keeps one process-wide map from a name to a generator that builds objects or runs named static
 * calls. Callers register a generator once under a name, then create entities through it by that
 * name.
 */
package com.zenvelor.core;

import com.zenvelor.core.other.CodeMessageException;

import java.util.HashMap;

public class EntityGeneratorProtocol {

    public interface EntityGenerator{
        <RESULT> RESULT invokeStaticMethod(String methodName,Object[] args)throws Exception;
        <ENTITY> ENTITY generateEntity(Object[] args)throws Exception;
    }

    private static final HashMap<String,EntityGenerator> generators = new HashMap<>();

    public static void registerGenerator(String name, EntityGenerator generator)throws Exception{

        // A repeated name throws CodeMessageException, but a key stored with a null generator
        // counts as free and can be overwritten.
        if( generators.get(name) == null ){
            generators.put(name,generator);
        }else{
            throw new CodeMessageException(257,name + "已经存在，重复注册，请检查重复的Key值，防止代码无法正常运行。");
        }
    }

    public static void unregisterGenerator(String name){
        generators.remove(name);
    }


    public static EntityGenerator getGenerator(String path){
        return generators.get(path);
    }

    public static <ENTITY> ENTITY generateEntity(String path,Object[] args)throws Exception{
        EntityGenerator generator = generators.get(path);
        // An unknown name gives null rather than an error.
        if( generator != null ){
            return generator.generateEntity(args);
        }
        return null;
    }

}
