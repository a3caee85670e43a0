#!/usr/bin/python3
"""Writes the image files KXF{B,M,C,S,T,E}01.img and the work area KXFZ02.dat into src/main/assets.

Image file: 5-digit version, 3-digit entry count, then per entry a 20-byte id, an 8-byte size and
the data, ending at EOF (ResourceStore.isValidAreaFile). M and C entries are MS932 button words
(ViewBuilder and FormRowTask caption buttons with getShiftJisText), every other entry one plain PNG
shape without words: title bars (B) red, caption strips (S) yellow, the main menu's bands and value
panel (T) blue, notes (E8*) grey, animation frames (E) coloured dots. Only the pictures the app makes
tappable carry one word, the main-menu tiles (KDFT*, BannerClickHandler) and the picture code's delete
key (KDFE5F); the digit glyphs (KDFE6*) are drawn like a font.
KXFZ01.dat (the MS932 definition file) is kept by hand. Needs python3-pil, fonts-ipafont-gothic
and fonts-dejavu-core (Debian): `tools/make_assets.py` from anywhere.
"""
import io
import math
import os
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
VERSION = b'00200'
FONT = '/usr/share/fonts/opentype/ipafont-gothic/ipag.ttf'
DIGITS = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'

TITLES, GAPS = 'Z3 Z4 Z5 Z6 Z7 Z8 Z9'.split(), 'Z0 Z1 ZA'.split()
M = {'00': 'メニューへ', '09': '次のページ', '0C': '前のページ', '0F': '前へ', '0I': '戻る', '0L': '終了',
     '0O': '次へ', '0Q': '次へ', '40': '注意事項', '42': '手続きへ進む', '43': 'いいえ', '44': 'はい',
     '70': '再発行の申込', '73': '残高の受取', '76': '注意事項', '79': 'お問い合わせ',
     '80': '全部受け取る', '83': 'ポイント数を指定', '86': '内訳を見る', '89': '続ける',
     'A0': 'ポイントについて', 'P0': 'ご案内', 'W2': '全額を受け取る', 'W4': '金額を指定', 'W6': '商品と交換',
     'Z0': 'ログイン', 'Z3': 'パスワードを忘れた方', 'Z6': '利用履歴', 'ZA': 'お問い合わせ', 'ZG': '登録情報',
     'ZJ': 'センターの履歴', 'ZO': 'カードを読み取る', 'ZP': 'カード情報', 'ZQ': '利用規約', 'ZS': '機種変更',
     'ZU': 'よくある質問', 'ZW': '個人情報の取扱い', 'a0': '会員登録', 'aC': 'マイレージ会員登録',
     'a3': '機種変更', 'a9': 'ご利用方法', 'aE': '提携アプリ', 'fU': 'バージョン情報', 'fV': '退会',
     'g1': 'キャンペーン', 'g2': 'パスワードの変更', 'g3': '登録情報の変更', 'g4': '機種変更',
     'g5': 'カード情報', 'g6': '再発行', 'g7': '限度額の変更', 'h0': 'ポイントを受け取る',
     'h6': '商品と交換', 'h9': 'ポイントでチャージ', 'i0': '退会', 'i3': 'お問い合わせ',
     'i6': 'パスワードを忘れた方'}
C = {'00': '設定する', '03': '受け取る', '06': '同意する', '09': '同意しない', '10': '退会する',
     '20': 'チャージする', '42': '発行する', '43': '受け取る', '46': '削除する', '70': '申し込む',
     'B0': '変更する', 'C0': '再設定する', 'F0': '支払う', 'G0': '取り消す', 'P0': '申請する',
     'X5': '読み取る', 'X6': 'もう一度', 'X7': '詳しく見る', 'Z0': 'OK', 'Z3': 'いいえ', 'Z6': '更新する',
     'Z9': 'もう一度'}
S = ('10 14 12 13 B1 BD 04 05 07 BB Z8 4E 4F 4C 4D B9 E0 L3 L1 70 7A 7B 7E 7K C0 C1 X7 00 Z1 95 ZZ 0A Z9 02 Z6 03 '
     'Z3 09 94 40 43 46 47 Z0 41 44 ZA X5 3A X6 D0 D1 81 83 8C 8A P0 PA PB PD PE 80 55 60 A0 A3 21 W3 W5 W1 W0 '
     'W4 F0 G0 F1 G1 F2 ZR ZM ZN ZO ZP ZQ ZS X1 X2 8B ZT ZV 82 22 56 5B 5D 62 A2 93 B2 BC C2 7C 7L 42 11 Z7 W2 L2').split()
TILES = {'C1': '', 'LB': 'チャージ', 'DB': '会員メニュー', 'J6': 'ポイント', 'MC': '履歴', 'KC': 'ご案内'}


# Charge: the charge menu, credit charge, card registration and its code check, auto-charge.
M.update({'d0': 'クレジットチャージ', 'd3': 'センターから受け取る', 'd6': 'クレジットカード登録',
          'd9': 'オートチャージ設定', 'e0': 'クレジットカードの変更', 'e3': 'オートチャージ設定の変更',
          'e6': 'クレジットカード登録の解除', 'e9': 'SMSを再送信'})
C.update({'K0': '解除する', 'L1': 'カード一覧', 'L2': '会員規約', 'L3': '個人情報', 'S0': 'SMSで受取',
          'S1': '絵文字で認証'})
S += '20 2B 50 51 52 53 54 57 58 5A 5E 5G 5H 5I 5J'.split()


def png(w, h, fill, text='', ink='white', outline=None, shape='box', scale=0.55, pad=12, face=FONT):
    im = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(im)
    if shape == 'box':
        d.rounded_rectangle((0, 0, w - 1, h - 1), radius=min(w, h) // 6, fill=fill, outline=outline, width=2)
    elif shape == 'rect':
        d.rectangle((0, 0, w - 1, h - 1), fill=fill)
    elif shape:
        d.ellipse(shape, fill=fill)
    if text:
        size = int(h * scale)
        while True:
            font = ImageFont.truetype(face, size)
            if d.textlength(text, font=font) <= w - pad or size <= 8:
                break
            size -= 1
        d.text((w / 2, h / 2), text, fill=ink, font=font, anchor='mm')
    return _save(im)


def _save(im):
    out = io.BytesIO()
    im.quantize(colors=16, method=Image.Quantize.FASTOCTREE).save(out, 'PNG', optimize=True)
    return out.getvalue()


def frame(i, n, w, fill):
    """One plain animation frame: a dot travelling round a ring."""
    a = 2 * math.pi * i / n
    x, y, r = w / 2 + w * 0.3 * math.cos(a), w / 2 + w * 0.3 * math.sin(a), w * 0.12
    return png(w, w, fill, shape=(x - r, y - r, x + r, y + r))


def pack(name, entries):
    body = b''.join(i.encode('ascii').ljust(20) + str(len(d)).encode().rjust(8) + d for i, d in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(VERSION + str(len(entries)).encode().rjust(3, b'0') + body)


def main():
    pack('KXFB01.img', [('KDFB' + k, png(480, 60, '#C62828')) for k in TITLES] +
         [('KDFB' + k, png(480, 4, '#9E9E9E', shape='rect')) for k in GAPS])
    pack('KXFM01.img', [('KDFM' + k, v.encode('cp932')) for k, v in M.items()])
    pack('KXFC01.img', [('KDFC' + k, v.encode('cp932')) for k, v in C.items()])
    strip = png(480, 48, '#FFF3C4', outline='#C8A200')
    pack('KXFS01.img', [('KDFS' + k, strip) for k in S])
    tiles = [('KDFT' + k, png(120, 120, '#1565C0', v)) for k, v in TILES.items()]
    tiles += [('KDFT00', png(480, 80, '#1976D2')), ('KDFT02', png(480, 40, '#0D2A5C', shape='rect')),
              ('KDFT03', png(480, 100, '#BBDEFB'))]
    pack('KXFT01.img', tiles)
    e = [('KDFE0014', png(240, 240, '#1565C0', shape=(10, 10, 230, 230)))]
    e += [('KDFE6' + '%X' % i, png(24, 36, None, g, ink='#0D2A5C', shape=None, scale=0.8, pad=2, face=DIGITS))
          for i, g in enumerate('0123456789,¥P-')]
    for p, n, c in [('30', 25, '#E65100'), ('31', 25, '#6A1B9A'), ('32', 25, '#00838F'), ('33', 25, '#AD1457'),
                    ('20', 20, '#2E7D32'), ('21', 10, '#1565C0'), ('A0', 10, '#455A64')]:
        e += [('KDFE%s%02d' % (p, i), frame(i, n, 96, c)) for i in range(n)]
    for suffix in ('', '_jal'):
        for p, c in (('12', '#C62828'), ('13', '#EF6C00')):
            e += [('KDFE%s%02d%s' % (p, i, suffix), frame(i, 10, 120, c)) for i in range(10)]
    note = png(480, 40, '#ECEFF1', shape='rect')
    e += [('KDFE8' + '%X' % i, note) for i in range(12)]
    e += [('KDFE5F', png(80, 80, '#C62828', '消す'))]
    pack('KXFE01.img', e)
    with open(os.path.join(OUT, 'KXFZ02.dat'), 'wb') as f:
        f.write(b' ' * 9 + b'0' * 30)


if __name__ == '__main__':
    main()
