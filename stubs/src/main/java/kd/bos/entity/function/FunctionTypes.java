// Stand-in of the platform's functions a formula may call: those of the stand-in's formula
// engine (JEXL's empty and size).
package kd.bos.entity.function;

import java.util.Arrays;
import java.util.List;

public class FunctionTypes {

    private final List<String> functions;

    private FunctionTypes(List<String> functions) {
        this.functions = functions;
    }

    public static FunctionTypes get() {
        return new FunctionTypes(Arrays.asList("empty", "size"));
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.functions.forEach(name -> xml.append("<FunctionType Id=\"").append(name).append("\"/>"));
        return xml.append("</FunctionTypes>").toString();
    }
}
