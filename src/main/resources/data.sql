INSERT IGNORE INTO sys_menu (MENU_ID, PARENT_ID, NAME, URL, ICON, STATE) VALUES
(1, 0, '系统管理', '', 'fa fa-cog', 1),
(2, 1, '数据字典', '/common/sysDict', 'fa fa-book', 1),
(3, 1, '项目名称', '/common/sysGene/proj/html', 'fa fa-folder', 1),
(4, 1, '数据源', '/common/sysGene', 'fa fa-database', 1),
(5, 0, '数据生成', '', 'fa fa-table', 1),
(6, 5, '表配置', '/common/sysData', 'fa fa-list', 1),
(7, 5, '生成任务', '/common/sysData/task', 'fa fa-play', 1),
(8, 5, '进度监控', '/common/sysData/monitor', 'fa fa-line-chart', 1);

INSERT INTO sys_dict (TYPE, CODE, TEXT, ORDER_IDX)
SELECT s.TYPE, '数据类型', s.TEXT, s.ORDER_IDX FROM (
    SELECT '数字' AS TYPE, 'allNum' AS TEXT, 1 AS ORDER_IDX UNION ALL
    SELECT '数字', 'sum', 2 UNION ALL
    SELECT '字符', 'allStr', 3 UNION ALL
    SELECT '字符', 'mixed', 4 UNION ALL
    SELECT '字符', 'uuid', 5 UNION ALL
    SELECT '时间', 'regTime', 6 UNION ALL
    SELECT '时间', 'rngTime', 7 UNION ALL
    SELECT '时间', 'expTime', 8 UNION ALL
    SELECT '时间', 'birthday', 9 UNION ALL
    SELECT '时间', 'laterTime', 10 UNION ALL
    SELECT '枚举', 'enum', 11 UNION ALL
    SELECT '中文', 'name', 12 UNION ALL
    SELECT '中文', 'prov', 13 UNION ALL
    SELECT '中文', 'city', 14 UNION ALL
    SELECT '中文', 'area', 15 UNION ALL
    SELECT '关联', 'cacheData', 16 UNION ALL
    SELECT '关联', 'paste', 17
) s WHERE NOT EXISTS (SELECT 1 FROM sys_dict d WHERE d.CODE = '数据类型' AND d.TEXT = s.TEXT);
