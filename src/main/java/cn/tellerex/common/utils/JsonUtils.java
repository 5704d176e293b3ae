package cn.tellerex.common.utils;

import cn.tellerex.common.vo.JsonResult;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Json工具，基于Jackson；目标类型没有的字段忽略
 */
public class JsonUtils {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtils() {
    }

    public static String obj2Json(Object object) {
        try {
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("Json序列化失败", e);
        }
    }

    public static <T> T json2Obj(String json, Class<T> clazz) {
        return read(json, type(clazz));
    }

    /**
     * 带泛型参数的反序列化，如(json, List.class, Item.class)得到List&lt;Item&gt;
     */
    public static <T> T json2Obj(String json, Class<?> clazz, Class<?>... parameterClasses) {
        return read(json, type(clazz, parameterClasses));
    }

    /**
     * 反序列化为统一返回格式JsonResult，data为dataClass类型
     */
    public static <T> T parseJsonResult(String json, Class<?> dataClass) {
        return parseJsonResult(json, dataClass, new Class<?>[0]);
    }

    /**
     * 反序列化为统一返回格式JsonResult，data为带泛型参数的dataClass类型
     */
    public static <T> T parseJsonResult(String json, Class<?> dataClass, Class<?>... dataParameterClasses) {
        JavaType dataType = type(dataClass, dataParameterClasses);
        return read(json, OBJECT_MAPPER.getTypeFactory().constructParametricType(JsonResult.class, dataType));
    }

    private static JavaType type(Class<?> clazz, Class<?>... parameterClasses) {
        TypeFactory typeFactory = OBJECT_MAPPER.getTypeFactory();
        return ArrayUtils.isEmpty(parameterClasses) ? typeFactory.constructType(clazz) : typeFactory.constructParametricType(clazz, parameterClasses);
    }

    private static <T> T read(String json, JavaType type) {
        try {
            return OBJECT_MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Json反序列化失败:" + json, e);
        }
    }
}
