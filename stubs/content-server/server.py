#!/usr/bin/env python3
"""Stand-in for the app maker's content server (content archive, passport serial numbers, info
pages) and for the map service's route answer (KML). Standard library only.

Run: python3 stubs/content-server/server.py [--port 8765]   (or PORT=... in the environment)

  GET /content.zip            zip of taiwan_go.db (built from content.sql), images/ and map/
  GET /serial?id=DEVICE       serial number as plain text, one per id, kept for the server's life
  GET ...?saddr=..&daddr=..   KML route (also as a proxy request: GET http://maps.../?f=d&...)
  GET anything else           a tiny HTML page
"""
import argparse
import colorsys
import hashlib
import io
import math
import os
import sqlite3
import struct
import tempfile
import threading
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DB_NAME = 'taiwan_go.db'

# (table, column) pairs whose values name files under images/, with the placeholder shape.
IMAGE_COLUMNS = [
    ('Nei_POI', 'POI_Icon', 'icon'), ('Nei_POI', 'Store_Pic', 'photo'),
    ('Nei_POI', 'Landmark', 'photo'), ('Nei_Pic', 'Pic1', 'photo'), ('Nei_Pic', 'Pic2', 'photo'),
    ('Gift', 'Gift_Pic', 'icon'), ('Gift', 'Gift_Big_Pic', 'photo'), ('Fun_Tra', 'Icon', 'icon'),
    ('Fun_Travel', 'Travel_Icon', 'icon'), ('view', 'Passport_Icon', 'stamp'),
    ('view', 'Gary_Icon', 'gray'), ('view', 'Badge_Icon', 'badge'),
]


def png(width, height, rows):
    """Encodes RGBA rows (bytes of width * 4 each) as a PNG file."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + row for row in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def colour(name, sat=0.6, val=0.9, hue=None):
    if hue is None:
        hue = hashlib.md5(name.encode()).digest()[0] / 255.0
    return bytes(int(c * 255) for c in colorsys.hsv_to_rgb(hue, sat, val)) + b'\xff'


def shape_png(name, kind):
    """One solid shape per image: photos are a coloured card with a disc, icons a disc, stamps a
    diamond, gray stamps a gray diamond, badges a ringed disc."""
    w, h = (240, 160) if kind == 'photo' else (64, 64)
    fg = b'\x99\x99\x99\xff' if kind == 'gray' else colour(name)
    bg = colour(name, 0.25, 1.0) if kind == 'photo' else b'\0\0\0\0'
    r = min(w, h) // 2 - 4
    rows = []
    for y in range(h):
        dy = abs(y + 0.5 - h / 2)
        if kind in ('stamp', 'gray'):
            dx = r - dy
        else:
            dx = math.sqrt(r * r - dy * dy) if dy < r else -1
        if kind == 'badge' and dy < r / 2:
            hole = int(math.sqrt((r / 2) ** 2 - dy * dy))
            x0, x1 = int(w / 2 - dx), int(w / 2 + dx)
            rows.append(bg * x0 + fg * (w // 2 - hole - x0) + bg * (2 * hole) + fg * (x1 - w // 2 - hole) + bg * (w - x1))
            continue
        if dx < 0:
            rows.append(bg * w)
        else:
            x0, x1 = int(w / 2 - dx), int(w / 2 + dx)
            rows.append(bg * x0 + fg * (x1 - x0) + bg * (w - x1))
    return png(w, h, rows)


def tile_png(index):
    """A 256 x 256 map tile: a solid colour of its own with a darker 32 px grid. Hues step by the
    golden ratio so tiles next to each other in name order differ clearly."""
    hue = index * 0.618 % 1
    fill, line = colour('', 0.35, 0.95, hue), colour('', 0.7, 0.6, hue)
    plain = b''.join(line if x % 32 == 0 else fill for x in range(256))
    return png(256, 256, [line * 256 if y % 32 == 0 else plain for y in range(256)])


def build_archive():
    """Builds the database from content.sql and zips it with placeholder images and map tiles."""
    with open(os.path.join(HERE, 'content.sql'), encoding='utf-8') as f:
        sql = f.read()
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, DB_NAME)
        db = sqlite3.connect(path)
        db.executescript(sql)
        db.commit()
        images = {}
        for table, column, kind in IMAGE_COLUMNS:
            for (value,) in db.execute('SELECT %s FROM %s' % (column, table)):
                if value:
                    images.setdefault(value, kind)
        # TNTripInfoActivity shows ic_01.png, ic_02.png, ... next to the tn_travel rows.
        for (count,) in db.execute('SELECT COUNT(*) FROM tn_travel'):
            for i in range(1, count + 1):
                images.setdefault('ic_%02d.png' % i, 'icon')
        tiles = sorted({value for (value,) in db.execute('SELECT Image FROM smallmap')})
        db.close()
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
            z.write(path, DB_NAME)
            z.writestr('images/', b'')
            for name, kind in sorted(images.items()):
                z.writestr('images/' + name, shape_png(name, kind))
            z.writestr('map/', b'')
            for index, name in enumerate(tiles):
                z.writestr('map/' + name, tile_png(index))
    return buf.getvalue()


def route_kml(saddr, daddr):
    """KML whose first GeometryCollection > LineString > coordinates holds "lng,lat" pairs."""
    (lat1, lng1), (lat2, lng2) = [[float(v) for v in a.split(',')[:2]] for a in (saddr, daddr)]
    # start, two bends a little off the straight line, end
    points = [(lat1, lng1),
              (lat1 + (lat2 - lat1) / 3, lng1 + (lng2 - lng1) / 3 + 0.002),
              (lat1 + 2 * (lat2 - lat1) / 3 - 0.002, lng1 + 2 * (lng2 - lng1) / 3),
              (lat2, lng2)]
    coords = ' '.join('%.6f,%.6f' % (lng, lat) for lat, lng in points)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<kml xmlns="http://www.opengis.net/kml/2.2">'
            '<Document><Placemark><name>Route</name><GeometryCollection><LineString><coordinates>'
            + coords + '</coordinates></LineString></GeometryCollection></Placemark></Document></kml>')


class Handler(BaseHTTPRequestHandler):
    archive = b''
    serials = {}
    lock = threading.Lock()

    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if 'saddr' in query and 'daddr' in query:
            self.reply(route_kml(query['saddr'][0], query['daddr'][0]).encode(),
                       'application/vnd.google-earth.kml+xml; charset=utf-8')
        elif url.path == '/content.zip':
            self.reply(self.archive, 'application/zip')
        elif url.path == '/serial':
            device = query.get('id', [''])[0]
            with self.lock:
                serial = self.serials.setdefault(device, '%08d' % (len(self.serials) + 1))
            self.reply(serial.encode(), 'text/plain; charset=utf-8')
        else:
            page = '<html><head><meta charset="utf-8"><title>台湾行</title></head><body><p>台湾行 %s</p></body></html>'
            self.reply((page % url.path).encode(), 'text/html; charset=utf-8')

    def reply(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=int(os.environ.get('PORT', 8765)))
    args = parser.parse_args()
    Handler.archive = build_archive()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('content server on http://127.0.0.1:%d/ (content.zip %d bytes)' % (args.port, len(Handler.archive)), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
