/**
 * @name 测试音源
 * @description 测试用 LX 插件：search / musicUrl / lyric 经 lx.request 转发到 __STUB_BASE__ 的 /api 接口
 * @version 1.0.0
 */
const { EVENT_NAMES, request, on, send } = globalThis.lx
const BASE = globalThis.__STUB_BASE__ || 'http://127.0.0.1:8089'
const PLATFORM = { kw: '酷我', kg: '酷狗', tx: 'QQ音乐', wy: '网易云' }

const get = (path) => new Promise((resolve, reject) => {
  request(BASE + path, { method: 'GET', headers: { 'User-Agent': 'lx-test-plugin' } }, (err, resp) => {
    if (err) return reject(new Error(String(err)))
    const body = JSON.parse(resp.bodyRaw)
    if (body.code !== 200) return reject(new Error(body.msg || 'code ' + body.code))
    resolve(body.data)
  })
})
const query = (source, musicInfo) => 'platform=' + encodeURIComponent(PLATFORM[source] || source) + '&songId=' + encodeURIComponent(musicInfo.songmid)
const interval = (ms) => Math.floor(ms / 60000) + ':' + String(Math.floor(ms / 1000) % 60).padStart(2, '0')

on(EVENT_NAMES.request, ({ source, action, info }) => {
  switch (action) {
    case 'search':
      return get('/api/search?keyword=' + encodeURIComponent(info.keyword)).then(data => ({
        list: data.filter(s => s.platform === PLATFORM[source]).map(s => ({
          name: s.title, singer: s.artist, albumName: s.album, songmid: s.platformId, img: s.coverUrl, interval: interval(s.duration),
        })),
      }))
    case 'musicUrl':
      return get('/api/playurl?' + query(source, info.musicInfo) + '&quality=' + info.type).then(data => data.url)
    case 'lyric':
      return get('/api/lyrics?' + query(source, info.musicInfo)).then(data => ({ lyric: data.lrcText, tlyric: '' }))
    default:
      return Promise.reject(new Error('action not supported: ' + action))
  }
})

send(EVENT_NAMES.inited, {
  openDevTools: false,
  sources: {
    kw: { name: '酷我音乐', type: 'music', actions: ['search', 'musicUrl', 'lyric'], qualitys: ['128k', '320k'] },
    wy: { name: '网易音乐', type: 'music', actions: ['musicUrl'], qualitys: ['128k'] },
  },
})
