#!/usr/bin/python3
"""Writes the image files KXF{B,M,C,S,T,E}01.img and the work area KXFZ02.dat into src/main/assets.

Image file: 5-digit version, 3-digit entry count, then per entry a 20-byte id, an 8-byte size and
the data, ending at EOF (ResourceStore.isValidAreaFile). M and C entries are MS932 button words
(ViewBuilder and FormRowTask caption buttons with getShiftJisText), every other entry a plain PNG
placeholder: headers (B) red, messages (S) yellow,
main-menu tiles and bands (T) blue, digits and animation frames (E) dark shapes.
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

B = {'Z3': 'チャージ', 'Z4': '会員メニュー', 'Z5': 'ポイント', 'Z6': 'ご案内', 'Z7': '履歴・カード情報',
     'Z8': 'お支払い', 'Z9': 'お支払いの取消', 'Z0': '', 'Z1': '', 'ZA': ''}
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
S = {'10': '退会の確認', '14': '退会すると残高は使えません', '12': '退会のお手続き',
     '13': '退会にはお問い合わせが必要です', 'B1': 'パスワードを変更します', 'BD': '登録情報を変更します',
     '04': '例: 19800101', '05': '半角数字で入力してください', '07': 'メールアドレスを入力してください',
     'BB': '変更内容をご確認ください', 'Z8': 'このカードはご利用いただけません', '4E': '機種変更のご案内',
     '4F': '機種変更パスワードを発行します', '4C': '機種変更パスワード', '4D': '保存したパスワードを削除できます',
     'B9': 'この内容でよろしいですか', 'E0': 'バージョン情報', 'L3': '限度額の変更について',
     'L1': '変更内容をご確認ください', '70': 'カードの再発行', '7A': '再発行を申し込みます',
     '7B': '入力内容をご確認ください', '7E': 'この内容で申し込みます', '7K': '残高を受け取ります',
     'C0': 'パスワードの再設定', 'C1': '新しいパスワードを設定します', 'X7': 'キャンペーン情報',
     '00': '会員登録', 'Z1': 'マイレージ会員登録', '95': '規約をお読みください', 'ZZ': '規約をお読みください',
     '0A': 'お知らせメールを受け取れます', 'Z9': 'お知らせメールを受け取れます', '02': '登録内容をご確認ください',
     'Z6': '登録内容をご確認ください', '03': '登録が完了しました', 'Z3': '登録が完了しました',
     '09': 'マイレージ番号を入力してください', '94': '保護者の同意が必要です',
     '40': '機種変更パスワードを入力してください', '43': 'ご本人確認', '46': 'カナ氏名を入力してください',
     '47': '入力後「次へ」を押してください', 'Z0': 'ようこそ', '41': '残高を新しい機種に移します',
     '44': '残高を新しい機種に移します', 'ZA': 'ご案内', 'X5': '履歴とカード情報', '3A': 'センターの利用履歴',
     'X6': 'カードをかざしてください', 'D0': 'カード情報', 'D1': 'ポイント情報',
     '81': '受け取る内容をご確認ください', '83': '受け取るポイント数を入力', '8C': '有効期限の近いポイントから受け取ります',
     '8A': '受け取れるポイントの内訳', 'P0': '商品と交換します', 'PA': '預け入れるポイント数を入力してください',
     'PB': '交換内容をご確認ください', 'PD': '申請を受け付けました', 'PE': '期限までに交換をお申し込みください', '80': 'ポイントを受け取ります',
     '55': 'オートチャージの設定', '60': 'オートチャージの設定を変更します', 'A0': 'ポイントでチャージします',
     'A3': '1ポイント=1円です', '21': 'チャージ内容をご確認ください', 'W3': '受け取れる金額があります',
     'W5': '受け取る方法を選んでください', 'W1': '受取内容をご確認ください', 'W0': '受け取る金額を入力してください',
     'W4': '交換できる商品', 'F0': 'お支払い内容の確認', 'G0': '取消内容の確認', 'F1': 'お支払いが完了しました',
     'G1': '取り消しました', 'F2': 'お支払い情報を受け取れません', 'ZR': 'チャージにはログインが必要です',
     'ZM': '会員メニューにはログインが必要です', 'ZN': 'ポイントにはログインが必要です',
     'ZO': '履歴の確認にはログインが必要です', 'ZP': 'お支払いにはログインが必要です',
     'ZQ': '取消にはログインが必要です', 'ZS': '機種変更にはログインが必要です', 'X1': '受け取れる金額',
     'X2': '受け取れるポイント', '8B': 'ポイントは受取後に使えます', 'ZT': '受け取りはこちら',
     'ZV': '新しいバージョンがあります', '82': 'ポイントを受け取りました', '22': 'チャージが完了しました',
     '56': '登録が完了しました', '5B': 'クレジットカードの登録を解除しました', '5D': '設定を解除しました', '62': '変更が完了しました',
     'A2': 'チャージが完了しました', '93': '手続きが完了しました', 'B2': 'パスワードを変更しました',
     'BC': '登録情報を変更しました', 'C2': '再設定が完了しました', '7C': '申込が完了しました',
     '7L': '受取が完了しました', '42': '機種変更が完了しました', '11': '退会しました', 'Z7': 'キャンセルしました',
     'W2': '受取が完了しました', 'L2': '限度額を変更しました'}
T = {'C1': '', 'LB': 'チャージ', 'DB': '会員メニュー', 'J6': 'ポイント', 'MC': '履歴', 'KC': 'ご案内'}
NOTICES = ['機種変更の前に', '残高はそのまま移せます', '手続きは2段階です', '1. 旧機種で手続き',
           '2. パスワードを控える', '3. 新機種にアプリを入れる', '4. 新機種で手続き', '5. 残高を受け取る',
           '期限内に手続きしてください', 'ご注意', '手続き中は通信します', '詳しくは注意事項をご覧ください']


# Charge: the charge menu, credit charge, card registration and its code check, auto-charge.
M.update({'d0': 'クレジットチャージ', 'd3': 'センターから受け取る', 'd6': 'クレジットカード登録',
          'd9': 'オートチャージ設定', 'e0': 'クレジットカードの変更', 'e3': 'オートチャージ設定の変更',
          'e6': 'クレジットカード登録の解除', 'e9': 'SMSを再送信'})
C.update({'K0': '解除する', 'L1': 'カード一覧', 'L2': '会員規約', 'L3': '個人情報', 'S0': 'SMSで受取',
          'S1': '絵文字で認証'})
S.update({'20': 'チャージ金額を選ぶか千円単位で入力', '2B': 'チャージ金額（円）',
          '50': '登録中のクレジットカード', '51': 'クレジットカードを登録します', '52': 'カード情報を入力してください',
          '53': '認証コードの受け取り方を選んでください', '54': 'SMSの認証コードを入力してください',
          '57': '規約をお読みください', '58': '認証ページの絵文字を順に4つ選んでください',
          '5A': 'クレジットカードの登録を解除します', '5E': '新しいカード情報を入力してください', '5G': '電話番号',
          '5H': 'クレジットカード番号', '5I': '有効期限（月/年）', '5J': 'セキュリティコード'})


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


def panel(w, h, fill, labels, ink):
    """The main menu's value panel: one label a row at the left, the app draws the values on the right."""
    im = Image.new('RGBA', (w, h), (0, 0, 0, 0))
    d = ImageDraw.Draw(im)
    d.rounded_rectangle((0, 0, w - 1, h - 1), radius=h // 8, fill=fill)
    font = ImageFont.truetype(FONT, h // (len(labels) + 2))
    for i, label in enumerate(labels):
        d.text((12, h * (2 * i + 1) / (2 * len(labels))), label, fill=ink, font=font, anchor='lm')
    return _save(im)


def pack(name, entries):
    body = b''.join(i.encode('ascii').ljust(20) + str(len(d)).encode().rjust(8) + d for i, d in entries)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(VERSION + str(len(entries)).encode().rjust(3, b'0') + body)


def main():
    pack('KXFB01.img', [('KDFB' + k, png(480, 4, '#9E9E9E', shape='rect') if not v else png(480, 60, '#C62828', v))
                        for k, v in B.items()])
    pack('KXFM01.img', [('KDFM' + k, v.encode('cp932')) for k, v in M.items()])
    pack('KXFC01.img', [('KDFC' + k, v.encode('cp932')) for k, v in C.items()])
    pack('KXFS01.img', [('KDFS' + k, png(480, 48, '#FFF3C4', v, ink='#3E2723', outline='#C8A200'))
                        for k, v in S.items()])
    tiles = [('KDFT' + k, png(120, 120, '#1565C0', v) if v else png(120, 120, None, outline='#0D47A1'))
             for k, v in T.items()]
    tiles += [('KDFT00', png(480, 80, '#1976D2', '電子マネー')), ('KDFT02', png(480, 40, '#0D2A5C', shape='rect')),
              ('KDFT03', panel(480, 100, '#BBDEFB', ['残高', '受け取れるポイント', 'ポイント'], '#0D47A1'))]
    pack('KXFT01.img', tiles)
    e = [('KDFE0014', png(240, 240, '#1565C0', '電子マネー', shape=(10, 10, 230, 230), pad=40))]
    e += [('KDFE6' + '%X' % i, png(24, 36, None, g, ink='#0D2A5C', shape=None, scale=0.8, pad=2, face=DIGITS))
          for i, g in enumerate('0123456789,¥P-')]
    for p, n, c in [('30', 25, '#E65100'), ('31', 25, '#6A1B9A'), ('32', 25, '#00838F'), ('33', 25, '#AD1457'),
                    ('20', 20, '#2E7D32'), ('21', 10, '#1565C0'), ('A0', 10, '#455A64')]:
        e += [('KDFE%s%02d' % (p, i), frame(i, n, 96, c)) for i in range(n)]
    for suffix in ('', '_jal'):
        for p, c in (('12', '#C62828'), ('13', '#EF6C00')):
            e += [('KDFE%s%02d%s' % (p, i, suffix), frame(i, 10, 120, c)) for i in range(10)]
    e += [('KDFE8' + '%X' % i, png(480, 40, '#ECEFF1', t, ink='#263238', shape='rect')) for i, t in enumerate(NOTICES)]
    e += [('KDFE5F', png(80, 80, '#C62828', '消す'))]
    pack('KXFE01.img', e)
    with open(os.path.join(OUT, 'KXFZ02.dat'), 'wb') as f:
        f.write(b' ' * 9 + b'0' * 30)


if __name__ == '__main__':
    main()
