/*
 * Generates source files for one table. Each ColumnDO is turned into a map of template variables,
 * table and column values go into a VelocityContext, and every file of a template folder is
 * rendered, name and content, into a zip stream. The Velocity engine is static and initialised
 * once when the class loads, and render evaluates a template string against the context. The
 * caller owns the zip stream; generatorCode only adds and closes entries.
 */
package com.privetro.common.utils;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.common.domain.ColumnDO;
import com.privetro.common.domain.TableDO;
import com.privetro.utils.Constants;
import com.privetro.utils.ToolUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * 代码生成器：用Velocity渲染模板目录下的每个文件
 */
public class GenUtils {

    /**
     * 列类型(去掉长度，小写)对应的Java类型，其余为String
     */
    private static final Map<String, String> JAVA_TYPES = ImmutableMap.<String, String>builder()
            .put("tinyint", "Integer").put("smallint", "Integer").put("mediumint", "Integer")
            .put("int", "Integer").put("integer", "Integer").put("bigint", "Long")
            .put("float", "Float").put("double", "Double").put("decimal", "BigDecimal").put("number", "BigDecimal")
            .put("date", "Date").put("datetime", "Date").put("timestamp", "Date")
            .build();

    /**
     * This engine is shared by all calls, and the static block initialises it before any render.
     */
    private static final VelocityEngine VELOCITY_ENGINE = new VelocityEngine();

    static {
        VELOCITY_ENGINE.init();
    }

    /**
     * Renders every file of template/{tempDir}/ into one zip entry under the package's folder; the
     * file name is rendered too, without its ".vm" ending, e.g. "${className}.java.vm" gives
     * "User.java".
     */
    public static void generatorCode(TableDO table, List<ColumnDO> columns, ZipOutputStream zip, String url,
                                     String tempDir) {
        List<Map<String, Object>> columnList = Lists.newArrayListWithCapacity(columns.size());
        for (ColumnDO column : columns) {
            // For example, user_name becomes User_Name and then UserName, and its lowercase-first
            // form is userName.
            String attrName = WordUtils.capitalizeFully(column.getColumnName(), new char[]{'_'}).replace("_", "");
            // For example, VARCHAR(64) gives varchar, which has no mapping and falls back to
            // String, while bigint(20) gives bigint and Long.
            String baseType = StringUtils.substringBefore(StringUtils.lowerCase(column.getDataType()), "(").trim();
            Map<String, Object> columnMap = Maps.newHashMap();
            columnMap.put("columnName", column.getColumnName());
            columnMap.put("dataType", column.getDataType());
            columnMap.put("comments", column.getComments());
            columnMap.put("columnKey", column.getColumnKey());
            columnMap.put("attrName", attrName);
            columnMap.put("attrname", StringUtils.uncapitalize(attrName));
            columnMap.put("attrType", JAVA_TYPES.getOrDefault(baseType, "String"));
            columnList.add(columnMap);
        }

        VelocityContext context = new VelocityContext();
        context.put("tableName", table.getTableName());
        context.put("comments", table.getComments());
        context.put("className", table.getClassName());
        // This is the class name with a lowercase first letter, e.g. User gives user.
        context.put("classname", StringUtils.uncapitalize(table.getClassName()));
        context.put("packageName", table.getPackageName());
        // The url only feeds dbType; no connection is opened here.
        context.put("dbType", ToolUtils.dbType(url));
        context.put("columns", columnList);

        // Only plain files are listed, so subfolders are skipped. listFiles returns null when the
        // folder does not exist or cannot be read.
        File[] templates = new File(Constants.SYS_BASE_PATH + "template" + File.separator + tempDir).listFiles(File::isFile);
        if (null == templates) {
            throw new IllegalArgumentException("模板目录不存在：" + tempDir);
        }
        // For example, package com.example.user gives the folder com/example/user/.
        String packagePath = StringUtils.replace(table.getPackageName(), ".", "/") + "/";
        try {
            for (File template : templates) {
                // The entry name and the content are rendered with the same context, and the
                // content is read and written as UTF-8.
                zip.putNextEntry(new ZipEntry(packagePath + render(context, StringUtils.removeEnd(template.getName(), ".vm"))));
                zip.write(render(context, FileUtils.readFileToString(template, StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8));
                // Each entry is closed before the next putNextEntry.
                zip.closeEntry();
            }
        } catch (IOException e) {
            // I/O errors are rethrown unchecked with the table name, and entries already written
            // stay in the stream.
            throw new IllegalStateException("代码生成错误：" + table.getTableName(), e);
        }
    }

    /**
     * Evaluates the template text directly, without a resource loader; "GenUtils" is the name
     * Velocity uses for this template in its log messages.
     */
    private static String render(VelocityContext context, String template) {
        StringWriter writer = new StringWriter();
        VELOCITY_ENGINE.evaluate(context, writer, "GenUtils", template);
        return writer.toString();
    }
}
