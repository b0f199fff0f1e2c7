# Builds the dictionaries the crossword, DICT and TW read (run by the build): xw/<lang>.d and crossword/<lang>.d
# (word<TAB>definition|definition..., sorted) and crossword/diz.zip (it-es, it-en, it-de, it-fr, it-pt, it-lt, it-it),
# from Debian's word lists, freedict, WordNet and mythes thesauri, and npm's hunspell dictionaries.
import functools, glob, gzip, os, re, subprocess, sys, tarfile, zipfile, zlib

out = sys.argv[1]
if os.path.exists(out + '/crossword/diz.zip'):
    sys.exit(0)
npm = out + '/../npm'
os.makedirs(npm, exist_ok=True)
os.makedirs(out + '/xw', exist_ok=True)
os.makedirs(out + '/crossword', exist_ok=True)

FULL = 'abcdefghijklmnopqrstuvwxyz'
LANGS = {  # lang: (Debian word list, npm dictionary, cw's abc)
    'it': ('italian', 'it', 'abcdefghilmnopqrstuvz'),
    'es': ('spanish', 'es', FULL),
    'en': ('american-english', 'en', FULL),
    'de': ('ngerman', 'de', FULL),
    'fr': ('french', 'fr', FULL),
    'pt': ('portuguese', 'pt', FULL),
    'tr': (None, 'tr', FULL),
    'lt': (None, 'la', 'abcdefghilmnopqrstuvx'),
}
# freedict dictionaries: (file, reversed); the definitions of a word are its translations
DEFS = {
    'it': [('ita-eng', False)],
    'es': [('ita-spa', True)],
    'en': [('eng-ita', False)],
    'de': [('deu-ita', False)],
    'fr': [('fra-ita', False)],
    'pt': [('ita-por', True)],
    'tr': [('ita-tur', True)],
    'lt': [('lat-eng', False)],
}
DIZ = {'it-es': ('ita-spa', False), 'it-en': ('ita-eng', False), 'it-de': ('ita-deu', False),
       'it-fr': ('fra-ita', True), 'it-pt': ('ita-por', False)}
THES = {'it': 'th_it_IT_v2', 'es': 'th_es_ES_v2', 'fr': 'thes_fr', 'de': 'th_de_DE_v2', 'pt': 'th_pt_PT_v2'}
MAX = 30000  # cw's candidate lists hold at most 30000 words of one length
B64 = 'ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/'


def num(s):
    v = 0
    for c in s:
        v = v * 64 + B64.index(c)
    return v


@functools.lru_cache(None)
def freedict(name):
    """(headword, [translation, ...]) of each entry"""
    entries = []
    base = '/usr/share/dictd/freedict-' + name
    data = gzip.open(base + '.dict.dz').read()
    for l in open(base + '.index', encoding='utf-8'):
        w, o, n = l.rstrip('\n').split('\t')
        if w.startswith('00database'):
            continue
        lines = data[num(o):num(o) + num(n)].decode('utf-8').split('\n')[1:]
        tr = []
        for i, t in enumerate(lines):
            if i == 0 or re.match(r'\d+\. \S', t):
                t = re.sub(r' \d+\.$', '', re.sub(r'^\d+\. ', '', t)).strip()
                tr += [x.strip() for x in t.split(', ') if x.strip()]
        entries.append((w, tr))
    return entries


def clean(s):
    return s.replace('|', '/').replace('\t', ' ').strip()


def pairs(name, rev):
    """(word, translation) of each translation in a freedict dictionary, read backwards where rev"""
    for w, tr in freedict(name):
        for t in tr:
            k, v = (t, w) if rev else (w, t)
            yield k.lower(), clean(v)


@functools.lru_cache(None)
def mythes(lang):
    """word: [[synonym, ...] of each meaning, ...] from the language's thesaurus"""
    enc, text = open('/usr/share/mythes/%s.dat' % THES[lang], 'rb').read().split(b'\n', 1)
    lines = text.decode(enc.decode().strip()).split('\n')
    d, i = {}, 0
    while i < len(lines) and '|' in lines[i]:
        w, n = lines[i].rsplit('|', 1)
        w = w.lower()
        for l in lines[i + 1:i + 1 + int(n)]:
            syn = [clean(s) for s in l.split('|')[1:] if s.strip() and s.split(' (')[0].lower() != w]
            if syn and syn not in d.setdefault(w, []):
                d[w].append(syn)
        i += 1 + int(n)
    return d


def definitions(lang):
    # Italian words take their synonyms ahead of their translations; the others where they have none
    th = {w: [', '.join(m[:6]) for m in ms] for w, ms in mythes(lang).items()} if lang in THES else {}
    d = dict(th) if lang == 'it' else {}
    for name, rev in DEFS[lang]:
        for k, v in pairs(name, rev):
            if v and v not in d.setdefault(k, []):
                d[k].append(v)
    if lang == 'en':
        for f in glob.glob('/usr/share/wordnet/data.*'):
            for l in open(f, encoding='latin-1'):
                if l.startswith(' ') or ' | ' not in l:
                    continue
                p = l.split(' ')
                gloss = clean(l.split(' | ', 1)[1].split('; "')[0])
                for i in range(int(p[3], 16)):
                    w = p[4 + 2 * i].lower()
                    if len(d.setdefault(w, [])) < 6:
                        d[w].append(gloss)
    for w, v in th.items():
        d.setdefault(w, v)
    return d


def stems(dic):
    path = npm + '/dictionary-' + dic + '.dic'
    if not os.path.exists(path):
        subprocess.run('npm pack dictionary-%s --silent' % dic, shell=True, cwd=npm, check=True,
                       stdout=subprocess.DEVNULL)
        t = tarfile.open(glob.glob(npm + '/dictionary-%s-*.tgz' % dic)[0])
        open(path, 'wb').write(t.extractfile('package/index.dic').read())
    lines = open(path, encoding='utf-8', errors='ignore').read().split('\n')[1:]
    return [l.split('/')[0].split('\t')[0].strip() for l in lines]


for lang, (wl, dic, abc) in LANGS.items():
    words = stems(dic)
    if wl:
        words += open('/usr/share/dict/' + wl, encoding='utf-8').read().split('\n')
    ok = re.compile('^[' + abc + ']{3,9}$')
    words = {w.lower() for w in words if ok.match(w.lower())}
    defs = definitions(lang)
    chosen = []
    for n in range(3, 10):
        # words with definitions first, then the rest in a fixed order
        ws = sorted((w for w in words if len(w) == n), key=lambda w: (w not in defs, zlib.crc32(w.encode()), w))
        chosen += ws[:MAX]
    text = ''.join('%s\t%s\n' % (w, '|'.join(defs.get(w, [])[:6]) or w.upper()) for w in sorted(chosen))
    for folder in ('xw', 'crossword'):
        open('%s/%s/%s.d' % (out, folder, lang), 'w', encoding='utf-8').write(text)
    print(lang, len(chosen), 'words,', sum(1 for w in chosen if w in defs), 'defined')


def encode_htm(s):
    return ''.join('&#%d;' % ord(c) if ord(c) > 127 or c in '<>' else c for c in s)


diz = {entry: {(encode_htm(k), v) for k, v in pairs(name, rev)} for entry, (name, rev) in DIZ.items()}
# it-it: a row per meaning in the Italian thesaurus; it-lt: Italian -> English (ita-eng) -> Latin (lat-eng)
diz['it-it'] = {(encode_htm(w), ', '.join(m)) for w, ms in mythes('it').items() for m in ms}
latin = {}
for k, v in pairs('lat-eng', True):
    latin.setdefault(k, []).append(v)
diz['it-lt'] = {(encode_htm(k), v) for k, t in pairs('ita-eng', False) for v in latin.get(t.lower(), [])}
z = zipfile.ZipFile(out + '/crossword/diz.zip.tmp', 'w', zipfile.ZIP_DEFLATED)
for entry, rows in diz.items():
    z.writestr(entry, ''.join('%s\t%s\n' % r for r in sorted(rows)))
z.close()
os.rename(out + '/crossword/diz.zip.tmp', out + '/crossword/diz.zip')
