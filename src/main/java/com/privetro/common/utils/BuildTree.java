/*
 * Links a flat list of Tree nodes into a forest by matching each parentId to another node's id.
 */
package com.privetro.common.utils;

import com.google.common.collect.Lists;
import com.privetro.common.mybatis.pojo.Tree;

import java.util.List;

/**
 * 构建树
 */
public class BuildTree {

    /**
     * Hangs each node under the node whose id is its parentId, in list order, and returns the nodes
     * whose parentId is idParam.
     */
    public static <T> List<Tree<T>> buildList(List<Tree<T>> nodes, String idParam) {
        List<Tree<T>> topNodes = Lists.newArrayList();
        for (Tree<T> child : nodes) {
            String pid = child.getParentId();
            if (idParam.equals(pid)) {
                topNodes.add(child);
                continue;
            }
            // Each child scans the whole list for its parent, so n nodes take up to n²
            // comparisons. The first node with a matching id wins, and a node whose parentId is
            // neither idParam nor any id ends up in no list.
            for (Tree<T> parent : nodes) {
                if (parent.getId().equals(pid)) {
                    // Nodes are changed in place, so calling again on the same list adds every
                    // child a second time.
                    parent.getChildren().add(child);
                    break;
                }
            }
        }
        return topNodes;
    }
}
