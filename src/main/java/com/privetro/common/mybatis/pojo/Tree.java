/*
 * Node that BuildTree links through parentId and id; children starts empty, so nodes can be added
 * directly.
 */
package com.privetro.common.mybatis.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 树节点
 */
@Data
public class Tree<T> {
    private String id;
    private String parentId;
    private String name;
    private String text;
    private Map<String, Object> attributes;
    private List<Tree<T>> children = new ArrayList<>();
}
