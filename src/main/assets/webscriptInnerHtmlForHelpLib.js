dtalker.viewSource(document.documentElement.outerHTML);
