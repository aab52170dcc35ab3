/* 页面共用的请求与渲染函数 */
function postJson(url, body) {
    return fetch(url, {method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body || {})})
        .then(function (res) { return res.json(); });
}

function postForm(url, form) {
    return fetch(url, {method: 'POST', body: new URLSearchParams(new FormData(form))})
        .then(function (res) { return res.json(); });
}

function esc(value) {
    var div = document.createElement('div');
    div.textContent = value == null ? '' : String(value);
    return div.innerHTML;
}

/* 在 #msg 中显示结果 */
function showResult(r) {
    document.getElementById('msg').textContent = r.success ? '成功 ' + (r.data == null ? '' : JSON.stringify(r.data)) : '失败：' + (r.errMsg || '');
    return r;
}

/* 新增成功后刷新缓存，新的名称随即可见 */
function flushCache(r) {
    return r.success ? fetch('/rs/cache/flush').then(function () { return r; }) : r;
}

/* list 为 [{code, text}]，填入 select */
function fillOptions(select, list, selected, blank) {
    select.innerHTML = blank ? '<option value="">' + esc(blank) + '</option>' : '';
    (list || []).forEach(function (item) {
        var option = new Option(item.text, item.code);
        option.selected = String(item.code) === String(selected);
        select.add(option);
    });
}

function checkedIds(name) {
    return Array.prototype.map.call(document.querySelectorAll('input[name="' + name + '"]:checked'), function (box) {
        return Number(box.value);
    });
}
