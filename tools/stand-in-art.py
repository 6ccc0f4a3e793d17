#!/usr/bin/env python3
"""Makes Rolo's stand-in art: every drawable that was added as an empty placeholder gets one
solid shape (an oval, or a rectangle for backgrounds and pictures) in the colour of its role;
a bitmap that the code decodes becomes a small PNG. Prints the table; with --write it writes
the files. Run from the project root: python3 tools/stand-in-art.py [--write]. A drawable that
already has a shape, a path or items is left as it is."""
import os, re, sys, zlib, struct, glob

RES = 'src/main/res/drawable'
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
WHITE, DARK = '#FFFFFFFF', '#FF424242'
# role colours by name keyword, first match wins
ROLES = [
    (r'missed|reject|failed|error|delete|close|cross|block|remove', '#FFE53935'),   # red: stop, remove
    (r'tick|done|verified|connected|completed|success', '#FF2E7D32'),              # dark green: done
    (r'facebook|_fb_', '#FF3B5998'), (r'twitter', '#FF1DA1F2'),
    (r'google|gmail', '#FFDB4437'), (r'yahoo', '#FF6001D2'),
    (r'attach|pin', '#FFD81B60'),                                                   # pink: attachments
    (r'private', '#FF5E35B1'), (r'public', '#FF1E88E5'),
    (r'rologram', '#FF00897B'),                                                     # teal: Rolo's own messages
    (r'sms|msg|message|chat', '#FF00ACC1'),                                         # cyan: messages
    (r'call|phone|dial|_resp', '#FF43A047'),                                        # green: calls
    (r'note', '#FFFB8C00'),                                                         # orange: notes
    (r'reminder|_rem_|snooze|time|date|event|alarm', '#FF8E24AA'),                  # purple: reminders
    (r'premium|upgrade|ad_free|ads_free|awesome|unlimited|star|rate|gift|beta', '#FFFFB300'),  # amber: premium
    (r'edit|pencil', '#FF3949AB'),                                                  # indigo: edit
    (r'share|invite|link|conn|sync|backup|restore', '#FF1E88E5'),                   # blue: share, sync
    (r'camera|video|audio|doc', '#FFD81B60'), (r'gallery|photo|media', '#FFC0CA33'),  # pink, lime: media
    (r'email', '#FFF4511E'), (r'address|travel|train', '#FF6D4C41'),
    (r'website|language', '#FF00897B'), (r'org|education|biller', '#FF5E35B1'),
    (r'relation|contact|merge|duplicate', '#FF5C6BC0'),
    (r'help|question|info|tip|bulb|tour', '#FF039BE5'),
    (r'settings|advanced|sim|theme|archive|copy|scope', '#FF546E7A'),
    (r'search|empty', '#FF9E9E9E'),
]
DEFAULT = '#FF616161'   # arrows, menus, more: dark grey

def role(name):
    for pat, col in ROLES:
        if re.search(pat, name.replace('update', '')):
            return col
    return DEFAULT

# name -> dict(shape, color, w, h, radius, stroke)  overrides of the rule
SPECIAL = {}
def spec(names, **kw):
    for n in names.split():
        SPECIAL[n] = kw

# shown on a toolbar, a FAB or a coloured bar: white
spec('actionbar_back close_white', color=WHITE)
# drawn on an avatar's coloured circle: white, one shape each
spec('unknown_contact', color=WHITE, w=20)
spec('group_sms', color=WHITE, w=20, stroke='#FF9E9E9E')  # also a row's icon on a white card
spec('biller_avatar_card', color=WHITE, w=20, shape='rectangle', radius=3)
# a notification's small icon: Android draws its alpha only
spec('notification_logo rolo_missed_call sms_notification ez_done_white updates_notification_icon', color=WHITE)
# a call's direction: in, out (missed is red)
spec('outgoing_call', color='#FF1E88E5')
# a check box's two states
spec('dont_show_again_normal', color='#FFBDBDBD', w=20)
spec('dont_show_again_selected', color='#FF1E88E5', w=20)
spec('star_border actionbar_fav_line_black', color='#FFBDBDBD')
spec('star_fill actionbar_fav_fill_black', color='#FFFFB300')
spec('easy_add_plus network_badge_add', color='#FF90A4AE')
spec('freshchat_ic_play', color='#FF43A047', w=48)
spec('freshchat_ic_stop', color='#FFE53935', w=48, shape='rectangle')
spec('up_arrow', color='#FF616161', w=16)
spec('down_arrow', color='#FF9E9E9E', w=16)
spec('sim_slot_1', color='#FF1E88E5', w=16)
spec('sim_slot_2', color='#FFFB8C00', w=16)
spec('more_red_dot more_red_dot_white', color='#FFE53935', shape='rectangle', w=6, h=20)
# "more" (an overflow button): an upright bar; a menu: a flat bar
spec('actionbar_option', color=WHITE, shape='rectangle', w=6, h=20)
spec('action_bar_more actionbar_option_black favourites_more_option', color=DARK, shape='rectangle', w=6, h=20)
spec('action_bar_menu', color=DARK, shape='rectangle', w=20, h=6)
spec('action_bar_menu_white', color=WHITE, shape='rectangle', w=20, h=6)
# small dots beside text
spec('reminder_badge', color='#FF8E24AA', w=10)
spec('logo_badge', color='#FF1E88E5', w=16)
# backgrounds behind text: light tints, or dark behind white text
spec('connection_card_bg', shape='rectangle', color='#FFE3F2FD', w=None)
spec('take_tour_bg', shape='rectangle', color='#FFFFF8E1', w=None)
spec('merge_card_bg', shape='rectangle', color='#FFE8EAF6', w=None)
spec('bubble_me', shape='rectangle', color='#FFE8F5E9', w=None, radius=12)
spec('bubble_them', shape='rectangle', color='#FFFFFFFF', w=None, radius=12, stroke='#1F000000')
spec('dt_outgoing_bubble', shape='rectangle', color='#FF1B5E20', w=None, radius=12)
spec('dt_incoming_bubble', shape='rectangle', color='#FF37474F', w=None, radius=12)
spec('grid_name_bg_gradient', shape='rectangle', color='#99000000', w=None)
spec('shadow_menu_bg', shape='rectangle', color='#FFFFFFFF', w=None, radius=2, stroke='#1F000000')
spec('vertical_shadow', shape='rectangle', color='#1F000000', w=None)
spec('camera_bg_round', shape='oval', color='#FF1E88E5', w=None)
# pictures: a larger shape in the colours of what they show
spec('light_themes', shape='rectangle', color='#FF1E88E5', w=160, h=240, stroke='#FFF5F5F5')
spec('dark_theme', shape='rectangle', color='#FF212121', w=160, h=240)
spec('blue_theme', shape='rectangle', color='#FF1565C0', w=160, h=240)
spec('black_theme', shape='rectangle', color='#FF000000', w=160, h=240)
spec('mountain_stars', shape='rectangle', color='#FF283593', w=160, h=240)
spec('green_pattern', shape='rectangle', color='#FF2E7D32', w=160, h=240)
spec('purple_pink_gradient', shape='rectangle', color='#FFAD1457', w=160, h=240)
spec('green_blue_gradient', shape='rectangle', color='#FF00897B', w=160, h=240)
spec('welcome_slide_1', shape='oval', color='#FF90CAF9', w=160)
spec('slide_3', shape='oval', color='#FFFFCC80', w=160)
spec('slide_4', shape='oval', color='#FFA5D6A7', w=160)
spec('become_beta_tester', shape='rectangle', color='#FFFFB300', w=280, h=160, radius=8)
spec('cm_contact_share_choose_bg', shape='rectangle', color='#FF1E88E5', w=280, h=120, radius=8)
spec('onboard_tip_missed_call_alert', shape='rectangle', color='#FFE53935', w=200, h=120, radius=8)
spec('onboard_tip_move_to_dock', shape='rectangle', color='#FF1E88E5', w=200, h=120, radius=8)
spec('onboard_tip_shortcut', shape='rectangle', color='#FF43A047', w=200, h=120, radius=8)
for n in ('note_empty reminder_empty search_empty_image empty_visiting_card merge_empty_white '
          'note_empty_white reminder_empty_white search_empty_image_white visiting_card_empty_white').split():
    SPECIAL.setdefault(n, dict(w=96))
spec('attach_doc_template audio_preview video_preview error', shape='rectangle', w=96, radius=8)
spec('section_left section_right section_center bottom_arrow swipe_row', w=48)
# side by side: previous lighter than next
spec('tips_previous', color='#FF81D4FA')
spec('tips_previous_white', color='#B3FFFFFF')
# a bitmap the code decodes (NotificationBuilder: BigPictureStyle banner, 2:1)
PNG = {'scan_intro_notif_banner': (256, 128, (0x00, 0xAC, 0xC1))}
# tab icons: selected and not selected differ, as the tab titles do
STATES = {n: ('state_selected', WHITE, '#80FFFFFF') for n in
          ['white_tab_home', 'white_tab_call', 'white_tab_message', 'white_tab_contacts']}
# a copy button (dark themes): pressed shows darker
STATES['selector_copy'] = ('state_pressed', '#FF90A4AE', WHITE)

def is_empty(path):
    t = open(path).read()
    return '<solid' not in t and '<path' not in t and '<item' not in t

def shape_xml(name, s):
    """The lines of one <shape>: the spec's shape, size, corners, colour and stroke."""
    shape = s.get('shape', 'oval')
    col = s.get('color') or (WHITE if name.endswith('_white') or name.startswith('white_')
                             else DARK if name.endswith('_black') else role(name))
    lines = ['<shape %s android:shape="%s">' % (NS, shape)]
    w = s.get('w', 24)
    if w:
        lines.append('    <size android:width="%ddp" android:height="%ddp" />' % (w, s.get('h', w)))
    if s.get('radius'):
        lines.append('    <corners android:radius="%ddp" />' % s['radius'])
    lines.append('    <solid android:color="%s" />' % col)
    if s.get('stroke'):
        lines.append('    <stroke android:width="1dp" android:color="%s" />' % s['stroke'])
    lines.append('</shape>')
    return lines

def png(w, h, rgb):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

HEAD = '<?xml version="1.0" encoding="utf-8"?>\n<!-- Stand-in art: one solid shape in the colour of its role. -->\n'
table = []
write = '--write' in sys.argv
for path in sorted(glob.glob(RES + '/*.xml')):
    name = os.path.basename(path)[:-4]
    if not is_empty(path) or name.startswith('rolo_msg_thread_'):
        continue   # shows already, or coloured by the code (IpMsgManager sets fill and stroke)
    if name in PNG:
        w, h, rgb = PNG[name]
        table.append((name, 'png %dx%d' % (w, h)))
        if write:
            os.remove(path)
            open(RES + '/' + name + '.png', 'wb').write(png(w, h, rgb))
        continue
    if name in STATES:
        state, on_col, off_col = STATES[name]
        def item(col):   # a shape nested in the selector, which carries the namespace
            return ['        ' + l.replace(' ' + NS, '') for l in shape_xml(name, dict(color=col))]
        body = (['<selector %s>' % NS, '    <item android:%s="true">' % state] + item(on_col)
                + ['    </item>', '    <item>'] + item(off_col) + ['    </item>', '</selector>'])
        table.append((name, 'selector %s %s / %s' % (state, on_col, off_col)))
    else:
        body = shape_xml(name, SPECIAL.get(name, {}))
        table.append((name, ' '.join(re.sub(r'\s+', ' ', l.strip()) for l in body[1:-1])))
    if write:
        open(path, 'w').write(HEAD + '\n'.join(body) + '\n')
for n, d in table:
    print('%-38s %s' % (n, d))
print(len(table), 'drawables', file=sys.stderr)
