#!/usr/bin/env bash
# Installs the micromamba stand-in (stubs/micromamba) where Appose 0.9.0 looks for micromamba,
# <envs dir>/.mamba/bin/micromamba, with the Appose worker stand-in (stubs/appose) beside it.
# The envs dir is the first argument, else Appose's default ~/.local/share/appose.
set -e
here=$(cd "$(dirname "$0")" && pwd)
envs=${1:-$HOME/.local/share/appose}
mkdir -p "$envs/.mamba/bin"
cp "$here/micromamba" "$envs/.mamba/bin/micromamba"
chmod +x "$envs/.mamba/bin/micromamba"
rm -rf "$envs/.mamba/appose"
cp -r "$here/appose" "$envs/.mamba/appose"
